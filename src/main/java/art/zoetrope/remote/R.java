package art.zoetrope.remote;

/** Resource constants. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int zoetrope_icon = 0x7f040013;

    private drawable() {}
  }

  public static final class raw {
    public static int demo = 0x7f080000;

    private raw() {}
  }

  public static final class style {
    public static int Theme_Zoetrope = 0x7f0a0009;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    public static int file_paths = 0x7f0c0001;

    private xml() {}
  }
}
