// Stand-in for the entity store's persistent files: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.files;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.database.Entity;

/** Facts read from a stored file's content. */
public class FileMeta {
  private FileMeta() {
  }

  /** The size in pixels of a stored image, or null when the content is not an image. */
  public static Dimension countDimension(Entity file) {
    InputStream in = PrimitiveAssociationSemantics.getBlob(file, PersistentFileImpl.CONTENT);
    if (in == null) {
      return null;
    }
    try {
      BufferedImage image = ImageIO.read(in);
      return image == null ? null : new Dimension(image.getWidth(), image.getHeight());
    } catch (IOException e) {
      return null;
    }
  }
}
