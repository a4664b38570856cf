// Stand-in for the entity store's persistent files: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.files;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * A stored file: its content in the blob CONTENT, with the properties name, mimeType, charset and
 * size.
 */
public class PersistentFileImpl extends BasePersistentClassImpl {
  public static final String CONTENT = "content";
  private static final String __ENTITY_TYPE__ = "PersistentFile";

  public PersistentFileImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(InputStream content, String name, String charset, String mimeType, String entityType) {
    Entity entity = super._constructor(entityType);
    setName(name, entity);
    PrimitiveAssociationSemantics.set(entity, "charset", charset == null || charset.length() == 0 ? null : charset);
    PrimitiveAssociationSemantics.set(entity, "mimeType", mimeType == null || mimeType.length() == 0 ? guessMimeType(name) : mimeType);
    setContent(content, entity);
    return entity;
  }

  protected Entity _constructor(DiskFileItem content, String entityType) {
    try {
      return _constructor(content.getInputStream(), baseFileName(content.getName()), null, content.getContentType(), entityType);
    } catch (IOException e) {
      throw new PhysicalLayerException(e);
    }
  }

  protected Entity _constructor(File content, String name, String entityType) {
    try {
      InputStream in = new FileInputStream(content);
      try {
        return _constructor(in, name, null, null, entityType);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new PhysicalLayerException(e);
    }
  }

  protected Entity _constructor(File content, String entityType) {
    return _constructor(content, content.getName(), entityType);
  }

  private static String baseFileName(String path) {
    if (path == null) {
      return null;
    }
    int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return path.substring(slash + 1);
  }

  private static String guessMimeType(String name) {
    String result = name == null ? null : URLConnection.guessContentTypeFromName(name);
    return result == null ? "application/octet-stream" : result;
  }

  public void setContent(InputStream content, Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, CONTENT, content);
    InputStream stored = entity.getBlob(CONTENT);
    long size = 0;
    if (stored != null) {
      try {
        for (long n; (n = stored.skip(65536)) > 0; ) {
          size += n;
        }
      } catch (IOException e) {
        throw new PhysicalLayerException(e);
      }
    }
    PrimitiveAssociationSemantics.set(entity, "size", size);
  }

  public InputStream getContent(Entity entity) {
    return PrimitiveAssociationSemantics.getBlob(entity, CONTENT);
  }

  public String getName(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  public void setName(String name, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "name", name);
  }

  /** The name without its extension. */
  public String getBaseName(Entity entity) {
    String name = getName(entity);
    int dot = name == null ? -1 : name.lastIndexOf('.');
    return dot <= 0 ? name : name.substring(0, dot);
  }

  /** Renames the file, keeping its extension. */
  public void setBaseName(String baseName, Entity entity) {
    String name = getName(entity);
    int dot = name == null ? -1 : name.lastIndexOf('.');
    setName(dot <= 0 ? baseName : baseName + name.substring(dot), entity);
  }

  public String getMimeType(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "mimeType", String.class, null);
  }

  public String getCharset(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "charset", String.class, null);
  }

  public long getSize(Entity entity) {
    Long size = PrimitiveAssociationSemantics.get(entity, "size", Long.class, null);
    return size == null ? 0 : size;
  }

  public boolean isImage(Entity entity) {
    String mimeType = getMimeType(entity);
    return mimeType != null && mimeType.startsWith("image/");
  }

  /** Scales the image down to fit width x height (keeping its proportions if asked). */
  public void resize(int width, int height, boolean keepProportions, Entity entity) {
    try {
      InputStream in = getContent(entity);
      BufferedImage image = in == null ? null : ImageIO.read(in);
      if (image == null) {
        return;
      }
      int w = width;
      int h = height;
      if (keepProportions) {
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        h = Math.max(1, (int) Math.round(image.getHeight() * scale));
      }
      BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = scaled.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(image, 0, 0, w, h, null);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(scaled, "png", out);
      setContent(new ByteArrayInputStream(out.toByteArray()), entity);
      PrimitiveAssociationSemantics.set(entity, "mimeType", "image/png");
    } catch (IOException e) {
      throw new PhysicalLayerException(e);
    }
  }

  public void resize(int width, int height, Entity entity) {
    resize(width, height, false, entity);
  }

  public static Entity constructor(InputStream content, String name) {
    return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, null, null, __ENTITY_TYPE__);
  }

  public static Entity constructor(DiskFileItem content) {
    return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, __ENTITY_TYPE__);
  }
}
