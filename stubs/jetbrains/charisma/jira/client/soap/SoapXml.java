// Stand-in for the external tracker's SOAP client: the XML mapping of its beans, written for this project's callers.
package jetbrains.charisma.jira.client.soap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 envelopes for the tracker's remote API. A request body holds one element named after the
 * operation with arguments in0, in1, ...; the reply body holds &lt;opResponse&gt;&lt;opReturn&gt;.
 * A bean is written as one child element per field (arrays as &lt;item&gt; children, dates in
 * xsd:dateTime form); a missing element or xsi:nil="true" means null.
 */
public class SoapXml {
  public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
  public static final String API_NS = "urn:tracker-soap";

  public static String request(String operation, Object... args) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"").append(SOAP_NS).append("\" xmlns:xsi=\"").append(XSI_NS).append("\"><soapenv:Body><").append(operation).append(" xmlns=\"").append(API_NS).append("\">");
    for (int i = 0; i < args.length; i++) {
      write(sb, "in" + i, args[i]);
    }
    sb.append("</").append(operation).append("></soapenv:Body></soapenv:Envelope>");
    return sb.toString();
  }

  public static String response(String operation, Object value) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"").append(SOAP_NS).append("\" xmlns:xsi=\"").append(XSI_NS).append("\"><soapenv:Body><").append(operation).append("Response xmlns=\"").append(API_NS).append("\">");
    write(sb, operation + "Return", value);
    sb.append("</").append(operation).append("Response></soapenv:Body></soapenv:Envelope>");
    return sb.toString();
  }

  public static String fault(String message) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"").append(SOAP_NS).append("\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>");
    escape(sb, message == null ? "" : message);
    sb.append("</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
    return sb.toString();
  }

  public static void write(StringBuilder sb, String name, Object value) {
    if (value == null) {
      sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
      return;
    }
    sb.append('<').append(name).append('>');
    if (value.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(value); i++) {
        write(sb, "item", Array.get(value, i));
      }
    } else if (value instanceof Calendar) {
      sb.append(DatatypeConverter.printDateTime((Calendar) value));
    } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
      escape(sb, value.toString());
    } else {
      for (Field f : fields(value.getClass())) {
        try {
          write(sb, f.getName(), f.get(value));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    sb.append("</").append(name).append('>');
  }

  private static void escape(StringBuilder sb, String s) {
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
  }

  public static Element parseBody(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setExpandEntityReferences(false);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = f.newDocumentBuilder().parse(in);
    Element body = child(doc.getDocumentElement(), "Body");
    if (body == null) {
      throw new IllegalStateException("Not a SOAP envelope: " + doc.getDocumentElement().getLocalName());
    }
    return firstElement(body);
  }

  public static Element firstElement(Element e) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  public static Element child(Element e, String localName) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && localName.equals(name(n))) {
        return (Element) n;
      }
    }
    return null;
  }

  public static List<Element> children(Element e, String localName) {
    List<Element> res = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (localName == null || localName.equals(name(n)))) {
        res.add((Element) n);
      }
    }
    return res;
  }

  private static String name(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  public static boolean isNil(Element e) {
    return e == null || "true".equals(e.getAttributeNS(XSI_NS, "nil"));
  }

  /** Reads a value of the given type from an element: strings, numbers, booleans, dates, arrays and beans. */
  @SuppressWarnings("unchecked")
  public static <T> T read(Element e, Class<T> type) {
    if (isNil(e)) {
      return type.isArray() ? (T) Array.newInstance(type.getComponentType(), 0) : (T) defaultOf(type);
    }
    String text = e.getTextContent().trim();
    if (type == String.class) {
      return (T) e.getTextContent();
    } else if (type == Long.class || type == long.class) {
      return (T) Long.valueOf(text);
    } else if (type == Integer.class || type == int.class) {
      return (T) Integer.valueOf(text);
    } else if (type == Boolean.class || type == boolean.class) {
      return (T) Boolean.valueOf(text);
    } else if (type == Calendar.class) {
      return text.length() == 0 ? null : (T) DatatypeConverter.parseDateTime(text);
    } else if (type.isArray()) {
      List<Element> items = children(e, "item");
      Object arr = Array.newInstance(type.getComponentType(), items.size());
      for (int i = 0; i < items.size(); i++) {
        Array.set(arr, i, read(items.get(i), type.getComponentType()));
      }
      return (T) arr;
    }
    try {
      T bean = type.getDeclaredConstructor().newInstance();
      for (Field f : fields(type)) {
        Element c = child(e, f.getName());
        Object v = read(c, f.getType());
        if (v != null || !f.getType().isPrimitive()) {
          f.set(bean, v);
        }
      }
      return bean;
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("Can't read " + type.getSimpleName(), ex);
    }
  }

  private static Object defaultOf(Class<?> type) {
    if (type == boolean.class) {
      return Boolean.FALSE;
    }
    if (type == long.class) {
      return 0L;
    }
    if (type == int.class) {
      return 0;
    }
    return null;
  }

  private static List<Field> fields(Class<?> type) {
    List<Field> res = new ArrayList<Field>();
    for (Field f : type.getDeclaredFields()) {
      if (!(Modifier.isStatic(f.getModifiers()))) {
        f.setAccessible(true);
        res.add(f);
      }
    }
    return res;
  }

  public static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
