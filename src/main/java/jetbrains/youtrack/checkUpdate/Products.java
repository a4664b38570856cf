/*
 * Root of the update service's XML answer, read through the JAXB context that JAXBContextResolver
 * gives for this class; each product element becomes one Product in a list.
 */
package jetbrains.youtrack.checkUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of the update service: &lt;products&gt; with one &lt;product&gt; per product.
 */
@XmlRootElement(name = "products")
@XmlAccessorType(XmlAccessType.FIELD)
public class Products {
  @XmlElement(name = "product")
  private List<Product> product = new ArrayList<Product>();

  public List<Product> getProduct() {
    return product;
  }
}
