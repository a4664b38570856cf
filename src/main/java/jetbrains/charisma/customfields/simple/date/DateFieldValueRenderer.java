/*
 * Renders date field values for display as text, keeping the parent class's output at the
 * PRIMITIVE detail level and writing a date in the current user's time zone at every other level.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

public class DateFieldValueRenderer extends DefaultFieldValueRenderer<Long> {

    public DateFieldValueRenderer(String nullValueText, boolean isMultiValue) {
        super(nullValueText, isMultiValue);
    }

    @Override
    protected String renderValue(final Long value, final DetalizationLevel forDetalizationLevel) {
        // PRIMITIVE goes to the parent renderer. Every other level converts the Long with the
        // current user's time zone and prints it in Joda's short date style.
        switch (forDetalizationLevel){
            case PRIMITIVE:
                return super.renderValue(value, forDetalizationLevel);
            default:
                return DateTimeOperations.print(DateTimeOperations.convert(value, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDate(), null);
        }
    }
}
