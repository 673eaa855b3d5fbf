package fi.zensavio.metsastaja.koira;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_dog = 0x7f04001b;
    public static int ic_dog_badge = 0x7f04001c;
    public static int ic_dog_moose_foreground = 0x7f04001d;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_dog_winter_launcher = 0x7f080000;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0a0000;
  }
  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
  }
}
