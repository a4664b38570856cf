package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

/**
 * A wiki dialect: makes processors that render its markup to HTML or strip it to plain text, and
 * lists its syntax help.
 */
public interface WikiProcessor {
  String clean(String text);

  IWikiProcessor createProcessor(String text);

  IWikiProcessor createRemoveMarkupProcessor(String text);

  List<WikiBlockHelp> getHelp();
}
