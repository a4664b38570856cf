/*
 * Fetches a product catalogue over HTTP with a Jersey client and narrows it to one product, then
 * to one channel of that product, then to that channel only when its build is newer than a given
 * one. getProducts is the only network call, and getProduct, getChannel and getNewerBuild each
 * build on the one before, so every call to any of them issues a fresh GET. The update URL and
 * both timeouts must be set before the first request, because the client resource is created once
 * and kept.
 */
package jetbrains.youtrack.checkUpdate;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateRest {

  /**
   * Created on the first getProducts call and reused afterwards, so changing the URL or the
   * timeouts later has no effect on this instance.
   */
  private WebResource webResource;
  private String myUpdateUrl;
  private int mySocketTimeout;
  private int myReadTimeout;

  public Products getProducts(Map<String,String> params) {
    if (webResource == null) {
      final ClientConfig config = new DefaultClientConfig();
      config.getClasses().add(JAXBContextResolver.class);
      // Timeouts are held in seconds and converted to milliseconds, so 30 becomes 30000; zero or a
      // negative value leaves the Jersey default in place.
      if (getSocketTimeout() > 0) {
        config.getProperties().put("com.sun.jersey.client.property.connectTimeout", getSocketTimeout()*1000);
      }
      if (getReadTimeout() > 0) {
        config.getProperties().put("com.sun.jersey.client.property.readTimeout", getReadTimeout()*1000);
      }

      // create a client.
      final Client c = Client.create(config);

      webResource = c.resource(getUpdateUrl());
    }

    WebResource r = webResource;
    // queryParam returns a new WebResource, so the parameters collect in r and the cached
    // webResource gets none of them.
    if (MapSequence.fromMap(params).isNotEmpty()) {
      for(IMapping<String,String> param : MapSequence.fromMap(params)) {
        r = r.queryParam(param.key(), param.value());
      }
    }
    return r.get(Products.class);
  }

  @Nullable
  public Product getProduct(@NotNull String code, Map<String, String> params) {
    final Products products = getProducts(params);
    for (final Product p : ListSequence.fromList(products.getProduct())) {
      for (final String c : ListSequence.fromList(p.getCode())) {
        // Codes are compared case-insensitively and the first product with any matching code wins;
        // null is returned if none matches.
        if (code.equalsIgnoreCase(c)) {
          return p;
        }
      }
    }
    return null;
  }

  @Nullable
  public Channel getChannel(@NotNull String productCode, @NotNull ChannelStatus channelStatus, Map<String, String> params) {
    final Product product = getProduct(productCode, params);
    if (product == null) {
      return null;
    }
    Channel result = null;
    ChannelStatus current = null;
    // Keeps the last channel that channelStatus.matches accepts, given that channel's status and
    // the status of the channel chosen so far (null before any choice); the result is null if none
    // is accepted.
    for (final Channel channel : ListSequence.fromList(product.getChannel())) {
      final ChannelStatus newStatus = getChannelStatus(channel);
      if (channelStatus.matches(newStatus, current)) {
        current = newStatus;
        result = channel;
      }
    }
    return result;
  }

  @Nullable
  public Channel getNewerBuild(@NotNull String productCode, @NotNull ChannelStatus channelStatus, @NotNull String oldBuild, Map<String, String> params) {
    final Channel channel = getChannel(productCode, channelStatus, params);
    if (channel == null) {
      return null;
    }
    final Build build = channel.getBuild();
    if (BuildCompareUtil.isNewer(build, oldBuild)) {
      return channel;
    }
    return null;
  }

  private ChannelStatus getChannelStatus(Channel channel) {
    if (StringUtils.isEmpty(channel.getStatus())) {
      return null;
    }
    // A null or empty status gives null; otherwise the text is upper-cased and looked up by enum
    // name, so an unknown name throws IllegalArgumentException.
    return ChannelStatus.valueOf(channel.getStatus().toUpperCase());
  }

  public String getUpdateUrl() {
    return myUpdateUrl;
  }

  public void setUpdateUrl(String value) {
    myUpdateUrl = value;
  }

  public int getSocketTimeout() {
    return mySocketTimeout;
  }

  public void setSocketTimeout(int value) {
    mySocketTimeout = value;
  }

  public int getReadTimeout() {
    return myReadTimeout;
  }

  public void setReadTimeout(int value) {
    myReadTimeout = value;
  }
}
