package jetbrains.youtrack.checkUpdate;

/**
 * Release channel kinds, from least to most stable. An installation on a channel takes builds from
 * that channel or a more stable one.
 */
public enum ChannelStatus {
  EAP,
  BETA,
  RELEASE;

  /**
   * True when a channel with status candidate may be offered to an installation on this channel
   * and is at least as close to this channel as best, the status chosen so far (null for none).
   */
  public boolean matches(ChannelStatus candidate, ChannelStatus best) {
    if (candidate == null || candidate.ordinal() < ordinal()) {
      return false;
    }
    return best == null || candidate.ordinal() <= best.ordinal();
  }
}
