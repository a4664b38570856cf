/*
 * Holds the download address of one attachment in a single url attribute, filled once by the
 * entity constructor; the no-argument constructor leaves it null for JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

/**
 * The download address of an attached file.
 */
@XmlRootElement(name = "fileUrl")
@XmlType(name = "FileUrl", propOrder = {"url"})
public class FileUrl {
  @XmlAttribute(name = "url")
  private String url;

  public FileUrl() {
  }

  public FileUrl(Entity attachment) {
    // IssueAttachment builds its url with this same UrlUtil call and arguments.
    this.url = UrlUtil.getPersistentFileUrl(attachment, null, null, true);
  }

  public String getUrl() {
    return this.url;
  }
}
