package jetbrains.exodus.database.exceptions;

import java.util.Collection;

import jetbrains.exodus.database.TransientEntity;

/**
 * An entity that other entities still link to can't be removed. Each cause is the lines describing
 * one kind of link that is in the way.
 */
public class CantRemoveEntityException extends DataIntegrityViolationException {

  private final String messageHeader;
  private final Collection<Collection<String>> causes;

  public CantRemoveEntityException(TransientEntity entity, String messageHeader, Collection<Collection<String>> causes) {
    super(messageHeader + " " + causes, messageHeader, entity);
    this.messageHeader = messageHeader;
    this.causes = causes;
  }

  public String getMessageHeader() {
    return messageHeader;
  }

  public Collection<Collection<String>> getCauses() {
    return causes;
  }
}
