package fi.zensavio.voice;

public final class R {
  private R() {}
}
