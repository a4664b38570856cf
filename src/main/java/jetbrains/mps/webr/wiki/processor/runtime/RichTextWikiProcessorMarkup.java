package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.Reader;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

import org.apache.commons.lang.StringUtils;

public final class RichTextWikiProcessorMarkup extends BaseProcessor {

  @Override
  public IWikiProcessor clone(String text) {
    return RichTextWikiProcessorMarkup.create(text);
  }

  @Override
  protected void processInternal()
      throws java.io.IOException {
    if (this.wrapWithDiv)
      builderContext.append("<div class=\"wiki text\">");
    this.yylex();
    finish();
    if (this.wrapWithDiv)
      builderContext.append("</div>");
  }

  protected void finish() {
  }

  @Override
  protected boolean readerNotExists() {
    return zzReader == null;
  }

  private String yytext(int pref_len, int postf_len) {
    return new String(zzBuffer, zzStartRead + pref_len, zzMarkedPos - zzStartRead - postf_len - pref_len);
  }

  /**
   * translates a blank:
   * appends "\t" for '\t', "<br/>" for '\n' and " " for anything else
   */

  public final void appendBlank(char x) {
    switch (x) {
    case '\t':
      builderContext.append("\t");
      break;
    case '\n':
      builderContext.append("<br/>");
      break;
    default:
      builderContext.append(" ");
      break;
    }
  }

  public final void appendBlank(String u) {
    for (int i = 0; i < u.length(); i++)
      appendBlank(u.charAt(i));
  }

  public void appendTitledText() {

    int x = this.getText().lastIndexOf('|');
    String title = StringUtils.substring(this.getText(), x + 1, this.getText().length() - 2).trim();
    String cont = StringUtils.substring(this.getText(), 2, x);

    builderContext.append("<span title=\"");
    builderContext.append(BaseHtmlStringUtil.html(title.trim()));
    builderContext.append("\">");
    clone(cont).processSafe(builderContext);
    builderContext.append("</span>");
  }

  public void removeFramingMarkup(String symb, String tag, boolean pretty) {
    int i = this.getText().indexOf(symb);
    int j = this.getText().lastIndexOf(symb);

    appendBlank(StringUtils.substring(this.getText(), 0, i));

    if (pretty) {
      builderContext.append("<");
      builderContext.append(tag);
      builderContext.append(">");
    }
    String u = StringUtils.substring(this.getText(), i + 1, j);
    u = u.replace("\\" + symb, symb);
    clone(u).processSafe(builderContext);
    if (pretty) {
      builderContext.append("</");
      builderContext.append(tag);
      builderContext.append(">");
    }

    appendBlank(this.getText().charAt(this.getText().length() - 1) == '\r' ? StringUtils.substring(this.getText(), j + 1, this.getText().length() - 2) :
        StringUtils.substring(this.getText(), j + 1));
  }

  public final static int YYEOF = -1;
  private static final int ZZ_BUFFERSIZE = 128;
  public static final int YYINITIAL = 0;
  private static final int ZZ_LEXSTATE[] = { 
    0, 1
  };
  private static final String ZZ_CMAP_PACKED = 
    "\011\031\001\022\001\005\002\032\001\016\022\031\001\023\001\000"+
    "\001\036\001\002\002\000\001\033\001\020\002\000\001\030\001\026"+
    "\001\000\001\021\002\000\012\003\001\013\001\000\001\034\001\017"+
    "\001\035\002\000\006\004\024\001\001\000\001\027\004\000\002\004"+
    "\001\007\003\004\005\001\001\t\002\001\001\b\002\001\001\n"+
    "\010\001\001\006\001\025\001\f\001\024\006\000\001\r\u1fa2\000"+
    "\002\r\udfd6\000";

  private static final char [] ZZ_CMAP = zzUnpackCMap(ZZ_CMAP_PACKED);

  private static final int [] ZZ_ACTION = zzUnpackAction();

  private static final String ZZ_ACTION_PACKED_0 =
    "\002\000\001\001\001\002\001\001\001\003\001\004\001\001"+
    "\001\005\002\001\001\006\001\007\001\010\001\t\001\n"+
    "\003\001\001\013\003\f\002\013\004\000\001\r\007\000"+
    "\001\016\004\000\001\017\003\000\001\020\b\000\001\021"+
    "\005\000\001\020\003\000\001\022\001\023\001\000\001\021"+
    "\002\000\001\021\001\000\001\024\001\000\001\025\001\026"+
    "\003\000\001\027\002\000\002\021\002\000\001\030\001\031"+
    "\001\025\001\000\001\026\001\027\005\000\001\030\003\000"+
    "\001\030\001\000\001\027\003\000\001\032\003\000\001\030"+
    "\002\000\001\030\001\000\001\032\005\000\002\030\005\000"+
    "\001\033\003\000\001\030\001\000\001\034\004\000\001\034"+
    "\003\000\001\034\002\000\001\034\002\000\001\034\001\000"+
    "\001\035";

  private static int [] zzUnpackAction() {
    int [] result = new int[154];
    int offset = 0;
    offset = zzUnpackAction(ZZ_ACTION_PACKED_0, offset, result);
    return result;
  }

  private static int zzUnpackAction(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }

  private static final int [] ZZ_ROWMAP = zzUnpackRowMap();

  private static final String ZZ_ROWMAP_PACKED_0 =
    "\000\000\000\037\000\076\000\135\000\174\000\233\000\272"+
    "\000\331\000\233\000\233\000\370\000\076\000\076\000\076"+
    "\000\076\000\076\000\u0117\000\u0136\000\u0155\000\076\000\u0174"+
    "\000\076\000\u0193\000\u0136\000\u0155\000\u01b2\000\u0136\000\u0155"+
    "\000\u01d1\000\u01f0\000\u020f\000\u022e\000\u024d\000\u026c\000\u028b"+
    "\000\u02aa\000\u02c9\000\076\000\u02e8\000\u0307\000\u0326\000\u0345"+
    "\000\u0364\000\u0383\000\u03a2\000\u03c1\000\u03c1\000\u03e0\000\u03ff"+
    "\000\u041e\000\u043d\000\u045c\000\u047b\000\u049a\000\u04b9\000\u04d8"+
    "\000\u04f7\000\u0516\000\u0535\000\u0554\000\u0573\000\076\000\u0592"+
    "\000\u05b1\000\u05d0\000\076\000\076\000\u05ef\000\u060e\000\u062d"+
    "\000\u064c\000\u066b\000\u068a\000\076\000\u06a9\000\u06c8\000\u06e7"+
    "\000\u0706\000\u0725\000\u0744\000\u0744\000\u0763\000\u0782\000\076"+
    "\000\u07a1\000\u07c0\000\u07df\000\u07fe\000\076\000\076\000\u081d"+
    "\000\076\000\076\000\u083c\000\u085b\000\u087a\000\u0899\000\u08b8"+
    "\000\u08d7\000\u07a1\000\u08f6\000\u0915\000\u0934\000\u0953\000\u0953"+
    "\000\u0972\000\u0991\000\u09b0\000\u09b0\000\u09cf\000\u09ee\000\u0a0d"+
    "\000\u0a2c\000\u0a4b\000\u0a6a\000\u0a89\000\u0aa8\000\076\000\u0ac7"+
    "\000\u0ae6\000\u0b05\000\u0b24\000\u0b43\000\076\000\u0b62\000\u0b81"+
    "\000\u0ba0\000\u0bbf\000\u0bde\000\u0bfd\000\076\000\u0c1c\000\u0c3b"+
    "\000\u0c5a\000\u0ba0\000\u0a89\000\u0c79\000\u0c98\000\u0cb7\000\u0cd6"+
    "\000\u0cf5\000\u0d14\000\u0d33\000\u0d52\000\u0d71\000\u0d90\000\u0daf"+
    "\000\u0dce\000\u0ded\000\u0e0c\000\u0e2b\000\076\000\u0e4a\000\076";

  private static int [] zzUnpackRowMap() {
    int [] result = new int[154];
    int offset = 0;
    offset = zzUnpackRowMap(ZZ_ROWMAP_PACKED_0, offset, result);
    return result;
  }

  private static int zzUnpackRowMap(String packed, int offset, int [] result) {
    int i = 0;  /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int high = packed.charAt(i++) << 16;
      result[j++] = high | packed.charAt(i++);
    }
    return j;
  }

  private static final int [] ZZ_TRANS = zzUnpackTrans();

  private static final String ZZ_TRANS_PACKED_0 =
    "\u0005\u0003\u0001\u0004\u0001\u0005\u0007\u0003\u0001\u0006\u0001\u0003\u0001\u0007\u0001\b\u0001\t\u0001\n\u0001\u000b\u0004\u0003\u0002\f\u0001\r\u0001\u000e\u0001\u000f\u0001\u0010\u0005\u0003\u0001\u0004\u0001\u0005\u0007\u0003\u0001\u0006\u0001\u0011\u0001\u0007\u0001\b\u0001\t\u0001\n\u0001\u000b\u0001\u0003\u0001\u0012\u0001\u0003\u0001\u0013\u0002\f\u0001\r\u0001\u000e\u0001\u000f\u0001\u0010\u001f\0\u0005\u0014\u0001\u0015\u0007\u0014\u0001\u0016\u0001\u0017\u0007\u0014\u0001\u0018\u0001\u0014\u0001\u0019\u0001\u0014\u0001\u0016\u0004\u0014\u0007\0\u0001\u001a-\0\u0001\u001b\u0001\0\u0001\u001c\u0016\0\u0001\u001d\u001f\0\u0001\u001e!\0\u0001\u001f\n\0\u000f \u0001!\u000f \u0005\"\u0001\0\b\"\u0001\0\u0003\"\u0002\0\u0002\"\u0001\0\u0001#\u0007\"\u0005$\u0001\0\b$\u0001\0\u0003$\u0002\0\u0003$\u0001%\u0001\0\u0006$\u0005\u0014\u0001\u0015\u0007\u0014\u0001\u0016\u0001\u0017\u000b\u0014\u0001\u0016\u0004\u0014\u0005\0\u0001&!\0\u0001'\u0016\0\u0010(\u0001)\u000e(\u0005*\u0001\0\b*\u0001\0\u0002*\u0001+\u0002\0\u000b*\u0015\u001f\u0001,\t\u001f\u000f \u0001-\u000f \u0005.\u0001/\b.\u0001/\u00010\u000f.\u0005\"\u0001\0\b\"\u0001\0\u0003\"\u0001\0\u0001#\u0002\"\u00011\u00012\f\"\u0001\0\b\"\u0001\0\u0003\"\u0001\0\u0001#\u0002\"\u0001\0\u00012\u0007\"\u0005$\u0001\0\b$\u0001\0\u0003$\u0001\0\u0001%\u0003$\u00013\u00014\u000b$\u0001\0\b$\u0001\0\u0003$\u0001\0\u0001%\u0003$\u00013\u0001\0\u0006$\t\0\u00015\u0015\0\u0010(\u00016\u000e(\u00107\u00018\u000e7\u00059\u0001\0\b9\u0001\0\u00029\u0001:\u0002;\u000b9\u0011\0\u0001<\r\0\u0014,\u0001=\n,\u0005\0\u0001>\b\0\u0001>\u0010\0\u000f.\u0001?\u000f.\u000f@\u0001A\u000f@\u0005\0\u0001B\b\0\u0001B\u0003\0\u0002B\u000b\0\u0005\"\u0001\0\b\"\u0001\0\u0003\"\u0001\0\u0001#\u0002\"\u0001#\u00012\u0007\"\u0005$\u0001\0\b$\u0001\0\u0003$\u0001\0\u0001%\u0003$\u00013\u0001%\u0006$\u0005\0\u0001C\b\0\u0001C\u0003\0\u0002C\u0013\0\u0001D\u0016\0\u0010(\u0001E\u000e(\u00107\u0001F\u000e7\u0010G\u0001H\u000eG\u00059\u0001\0\b9\u0001\0\u00029\u0001I\u0002;\u00109\u0001;\b9\u0001;\u00029\u0001J\u0002;\u00109\u0001\0\b9\u0001\0\u00029\u0001K\u0002;\u000b9\u0011\0\u0001L\r\0\u0014,\u0001M\n,\u000f.\u0001N\u000f.\u000f@\u0001O\u000f@\u0005P\u0001Q\bP\u0001Q\u0001R\u000fP\n\0\u0001S$\0\u0001T\u000e\0\u00107\u0001U\u000e7\u0010G\u0001V\u000eG\u0010W\u0001X\u000eW\u00059\u0001;\b9\u0001;\u00029\u0001Y\u0002;\u00109\u0001;\b9\u0001;\u00029\u0001\0\u0002;\u000b9\u0005\0\u0001Z\b\0\u0001Z\u0002\0\u0001L\u0001\0\u0001[\u001f\0\u0001\\\u000f\0\u0001]\b\0\u0001]\u0001^\u000f\0\u000f@\u0001_\u000f@\u000fP\u0001`\u0014P\u0001Q\bP\u0001Q\u0001a\u000fP\u000b\0\u0001b\u0013\0\u0010G\u0001c\u001eG\u0001d\u000eG\u0010W\u0001e\u000eW\u0010f\u0001g\u000ef\u0005\0\u0001Z\b\0\u0001Z\u0004\0\u0001[\u0010\0\u0001]\b\0\u0001]\u0010\0\u0005h\u0001i\bh\u0001i\u0001j\u000fh\u000fP\u0001k\u000fP\u0005l\u0001m\bl\u0001m\u0001n\u000fl\u0001\0\u0001o\u0001p\u0001\0\u0001o\u0002\0\u0004o$\0\u0001q\u000e\0\u0010W\u0001r\u000eW\u0010f\u0001s\u001ef\u0001t\u000ef\u000fh\u0001u\u000fh\u0005\0\u0001v\b\0\u0001v\u0001w\u000f\0\u000fP\u0001n\u000fP\u000fl\u0001x\u0014l\u0001m\bl\u0001m\u0001y\u000fl\u0001\0\u0001o\u0002\0\u0001o\u0002\0\u0004o\u0001\0\u0001z\u0015\0\u0002{\u0002\0\u0001{'\0\u0001|\u000e\0\u0010W\u0001}\u000eW\u0010f\u0001~\u001ef\u0001\u007f\u000ef\u000fh\u0001\u0080\u000fh\u0005\0\u0001v\b\0\u0001v\u0001\u0081\u000f\0\u000fl\u0001\u0082\u000fl\u0005\0\u0001\u0083\b\0\u0001\u0083\u0001\u0084\u000f\0\u0006z\u0001\u0085\u0018z\u0003\0\u0002\u0086\u0002\0\u0001\u0086\u0017\0\u0010f\u0001\u0087\u001ef\u0001\u0088\u001ef\u0001\u0089\u000ef\u000fh\u0001j\u000fh\u0005\0\u0001v\b\0\u0001v\u0010\0\u000fl\u0001\u008a\u000fl\u0005\0\u0001\u0083\b\0\u0001\u0083\u0001\u008b\u000f\0\u0006z\u0001\u0085\u0001\u008c\u0017z\u0003\0\u0002\u008d\u0002\0\u0001\u008d'\0\u0001\u008e\u000e\0\u000fl\u0001y\u000fl\u0005\0\u0001\u0083\b\0\u0001\u0083\u0001\u008f\u000f\0\u0006z\u0001\u0085\u0001z\u0001\u0090\u0016z\u0003\0\u0002\u0091\u0002\0\u0001\u0091'\0\u0001\u0092\u0013\0\u0001\u0083\b\0\u0001\u0083\u0010\0\u0006z\u0001\u0085\u0002z\u0001\u0093\u0015z\u0003\0\u0002\u0094\u0002\0\u0001\u0094'\0\u0001\u0095\u000e\0\u0006z\u0001\u0085\u0001z\u0001\u0096\u0016z\u0003\0\u0002\u0097\u0002\0\u0001\u0097'\0\u0001\u0098\u000e\0\u0006z\u0001\u0085\u0003z\u0001\u0099\u0014z\f\0\u0001z\u0012\0\u0006z\u0001\u0085\u0005z\u0001\u009a\u0012z";

  private static final int ZZ_UNKNOWN_ERROR = 0;
  private static final int ZZ_NO_MATCH = 1;
  private static final int ZZ_PUSHBACK_2BIG = 2;
  private static final String ZZ_ERROR_MSG[] = {
    "Unkown internal scanner error",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  private static int [] zzUnpackTrans() {
    int [] result = new int[3689];
    int offset = 0;
    offset = zzUnpackTrans(ZZ_TRANS_PACKED_0, offset, result);
    return result;
  }

  private static int zzUnpackTrans(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      value--;
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }

  private static final int [] ZZ_ATTRIBUTE = zzUnpackAttribute();

  private static final String ZZ_ATTRIBUTE_PACKED_0 =
    "\002\000\001\t\b\001\005\t\003\001\001\t\001\001\001\t"+
    "\003\001\004\000\001\001\007\000\001\t\004\000\001\001"+
    "\003\000\001\001\b\000\001\001\005\000\001\t\003\000"+
    "\002\t\001\000\001\001\002\000\001\001\001\000\001\t"+
    "\001\000\002\001\003\000\001\001\002\000\001\t\001\001"+
    "\002\000\001\001\002\t\001\000\002\t\005\000\001\001"+
    "\003\000\001\001\001\000\001\001\003\000\001\001\003\000"+
    "\001\001\002\000\001\001\001\000\001\t\005\000\001\t"+
    "\001\001\005\000\001\t\003\000\001\001\001\000\001\001"+
    "\004\000\001\001\003\000\001\001\002\000\001\001\002\000"+
    "\001\t\001\000\001\t";

  private static int [] zzUnpackAttribute() {
    int [] result = new int[154];
    int offset = 0;
    offset = zzUnpackAttribute(ZZ_ATTRIBUTE_PACKED_0, offset, result);
    return result;
  }

  private static int zzUnpackAttribute(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }

  private Reader zzReader;

  private int zzState;

  private int zzLexicalState = YYINITIAL;

  private char zzBuffer[] = new char[ZZ_BUFFERSIZE];

  private int zzMarkedPos;

  private int zzCurrentPos;

  private int zzStartRead;

  private int zzEndRead;

  private int yyline;

  private int yychar;

  private int yycolumn;

  private boolean zzAtBOL = true;

  private boolean zzAtEOF;

  private boolean zzEOFDone;

  private boolean[] zzFin = new boolean[ZZ_BUFFERSIZE+1];

  private int NewLinesSimplenewLineCount;

  public static RichTextWikiProcessorMarkup create(String txt) {
    if (txt == null)
      return new RichTextWikiProcessorMarkup((Reader) null);
    return new RichTextWikiProcessorMarkup(
        new TrailingCharStringReader(txt, '\r'));
  }

  public RichTextWikiProcessorMarkup(java.io.Reader in) {
    this.zzReader = in;
  }

  public RichTextWikiProcessorMarkup(java.io.InputStream in) {
    this(new java.io.InputStreamReader(in));
  }

  private static char [] zzUnpackCMap(String packed) {
    char [] map = new char[0x10000];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 100) {
      int count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do map[j++] = value; while (--count > 0);
    }
    return map;
  }

  private boolean zzRefill() throws java.io.IOException {

    if (zzStartRead > 0) {
      System.arraycopy(zzBuffer, zzStartRead,
                         zzBuffer, 0,
                         zzEndRead-zzStartRead);
      System.arraycopy(zzFin, zzStartRead,
          zzFin, 0,
          zzEndRead+1-zzStartRead);

      zzEndRead-= zzStartRead;
      zzCurrentPos-= zzStartRead;
      zzMarkedPos-= zzStartRead;
      zzStartRead = 0;
    }

    if (zzCurrentPos >= zzBuffer.length) {
      char newBuffer[] = new char[zzCurrentPos*2];
      boolean newFin[] = new boolean[newBuffer.length+1];
      System.arraycopy(zzBuffer, 0, newBuffer, 0, zzBuffer.length);
      System.arraycopy(zzFin, 0, newFin, 0, zzFin.length);
      zzBuffer = newBuffer;
      zzFin = newFin;
    }

    int numRead = zzReader.read(zzBuffer, zzEndRead,
                                            zzBuffer.length-zzEndRead);

    if (numRead > 0) {
      for (int j = zzEndRead+1;j < numRead+zzEndRead+1;j++)
        zzFin[j] = false;
      zzEndRead+= numRead;
      return false;
    }

    if (numRead == 0) {
      int c = zzReader.read();
      if (c == -1) {
        return true;
      } else {
        zzBuffer[zzEndRead++] = (char) c;
        zzFin[zzEndRead] = false;
        return false;
      }
    }

    // numRead < 0
    return true;
  }

  public final void yyclose() throws java.io.IOException {
    zzAtEOF = true;
    zzEndRead = zzStartRead;

    if (zzReader != null)
      zzReader.close();
  }

  public final void yyreset(Reader reader) {
    zzReader = reader;
    zzAtBOL  = true;
    zzAtEOF  = false;
    zzEOFDone = false;
    zzEndRead = zzStartRead = 0;
    zzCurrentPos = zzMarkedPos = 0;
    yyline = yychar = yycolumn = 0;
    zzLexicalState = YYINITIAL;
  }

  @Override
  public final int yystate() {
    return zzLexicalState;
  }

  @Override
  public final void yybegin(int newState) {
    zzLexicalState = newState;
  }

  @Override
  public final String yytext() {
    return new String( zzBuffer, zzStartRead, zzMarkedPos-zzStartRead );
  }

  @Override
  public final char yycharat(int pos) {
    return zzBuffer[zzStartRead+pos];
  }

  public final int yylength() {
    return zzMarkedPos-zzStartRead;
  }

  private void zzScanError(int errorCode) {
    String message;
    try {
      message = ZZ_ERROR_MSG[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      message = ZZ_ERROR_MSG[ZZ_UNKNOWN_ERROR];
    }

    throw new Error(message);
  }

  @Override
  public void yypushback(int number)  {
    if ( number > yylength() )
      zzScanError(ZZ_PUSHBACK_2BIG);

    zzMarkedPos -= number;
  }

  @Override
  public Void yylex() throws java.io.IOException {
    int zzInput;
    int zzAction;

    int zzCurrentPosL;
    int zzMarkedPosL;
    int zzEndReadL = zzEndRead;
    char [] zzBufferL = zzBuffer;
    char [] zzCMapL = ZZ_CMAP;

    int [] zzTransL = ZZ_TRANS;
    int [] zzRowMapL = ZZ_ROWMAP;
    int [] zzAttrL = ZZ_ATTRIBUTE;

    while (true) {
      zzMarkedPosL = zzMarkedPos;

      // decide whether the next match starts at the beginning of a line
      if (zzMarkedPosL > zzStartRead) {
        switch (zzBufferL[zzMarkedPosL-1]) {
        case '\n':
        case '\u000B':
        case '\f':
        case '\u0085':
        case '\u2028':
        case '\u2029':
          zzAtBOL = true;
          break;
        case '\r':
          if (zzMarkedPosL < zzEndReadL)
            zzAtBOL = zzBufferL[zzMarkedPosL] != '\n';
          else if (zzAtEOF)
            zzAtBOL = false;
          else {
            boolean eof = zzRefill();
            zzMarkedPosL = zzMarkedPos;
            zzEndReadL = zzEndRead;
            zzBufferL = zzBuffer;
            if (eof)
              zzAtBOL = false;
            else
              zzAtBOL = zzBufferL[zzMarkedPosL] != '\n';
          }
          break;
        default:
          zzAtBOL = false;
        }
      }

      zzAction = -1;

      zzCurrentPosL = zzCurrentPos = zzStartRead = zzMarkedPosL;

      if (zzAtBOL) {
        zzState = ZZ_LEXSTATE[zzLexicalState+1];
      }
      else {
        zzState = ZZ_LEXSTATE[zzLexicalState];
      }

      while (true) {
        if (zzCurrentPosL < zzEndReadL) {
          zzInput = zzBufferL[zzCurrentPosL++];
        }
        else if (zzAtEOF) {
          zzInput = YYEOF;
          break;
        }
        else {
          // store back cached positions
          zzCurrentPos  = zzCurrentPosL;
          zzMarkedPos   = zzMarkedPosL;
          boolean eof = zzRefill();
          // get translated positions and possibly new buffer
          zzCurrentPosL  = zzCurrentPos;
          zzMarkedPosL   = zzMarkedPos;
          zzBufferL      = zzBuffer;
          zzEndReadL     = zzEndRead;
          if (eof) {
            zzInput = YYEOF;
            break;
          }
          else {
            zzInput = zzBufferL[zzCurrentPosL++];
          }
        }
        int zzNext = zzTransL[ zzRowMapL[zzState] + zzCMapL[zzInput] ];
        if (zzNext == -1) break;
        zzState = zzNext;

        int zzAttributes = zzAttrL[zzState];
        if ( (zzAttributes & 1) == 1 ) {
          zzAction = zzState;
          zzMarkedPosL = zzCurrentPosL;
          if ( (zzAttributes & 8) == 8 ) break;
        }
      }

      // store back cached position
      zzMarkedPos = zzMarkedPosL;

      switch (zzAction < 0 ? zzAction : ZZ_ACTION[zzAction]) {
      case 1: 
        {
          this.builderContext.append(Character.toString(yycharat(0)));
        }
      case 31: break;
      case 2: 
        {
          this.text = null;
        }
      case 32: break;
      case 3: 
        {
          builderContext.append("");
        }
      case 33: break;
      case 4: 
        {
          builderContext.append("&#39;");
        }
      case 34: break;
      case 5: 
        {
          builderContext.append("<span class=\"wiki tab\">&nbsp;&nbsp;&nbsp;&nbsp;</span>");
        }
      case 35: break;
      case 6: 
        {
          builderContext.append(" ");
        }
      case 36: break;
      case 7: 
        {
          builderContext.append("&amp;");
        }
      case 37: break;
      case 8: 
        {
          builderContext.append("&lt;");
        }
      case 38: break;
      case 9: 
        {
          builderContext.append("&gt;");
        }
      case 39: break;
      case 10: 
        {
          builderContext.append("&quot;");
        }
      case 40: break;
      case 11: 
        {
          yypushback(1);
          try {
            NewLinesSimplenewLineCount += getText().length();
            for (int i = 0; i < NewLinesSimplenewLineCount; i++) {
              builderContext.append(WikiUtil.newLine());
            }
            NewLinesSimplenewLineCount = 0;
          } finally {
            this.text = null;
          }
        }
      case 41: break;
      case 12: 
        {
          yypushback(1);
          try {
            NewLinesSimplenewLineCount += getText().length();
          } finally {
            this.text = null;
          }
        }
      case 42: break;
      case 13: 
        {
          try {
            builderContext.append("&ndash;");
          } finally {
            this.text = null;
          }
        }
      case 43: break;
      case 14: 
        {
          yypushback(2);
          try {
            NewLinesSimplenewLineCount += getText().length();
          } finally {
            this.text = null;
          }
        }
      case 44: break;
      case 15: 
        {
          try {
            builderContext.append("&mdash;");
          } finally {
            this.text = null;
          }
        }
      case 45: break;
      case 16: 
        {
          builderContext.append("<h1>");
          clone(yytext(1, 2)).process(builderContext);
          builderContext.append("</h1>");
        }
      case 46: break;
      case 17: 
        {
          builderContext.append("<em>");
          clone(yytext(2, 2)).process(builderContext);
          builderContext.append("</em>");
        }
      case 47: break;
      case 18: 
        {
          try {
            this.removeFramingMarkup("+", "u", true);
          } finally {
            this.text = null;
          }
        }
      case 48: break;
      case 19: 
        {
          try {
            this.removeFramingMarkup("*", "strong", true);
          } finally {
            this.text = null;
          }
        }
      case 49: break;
      case 20: 
        {
          try {
            builderContext.append("<del>");
            String out = getText().charAt(2) + "";
            clone(out).processSafe(builderContext);
            builderContext.append("</del>");
          } finally {
            this.text = null;
          }
        }
      case 50: break;
      case 21: 
        {
          try {
            builderContext.append("<hr/>");
          } finally {
            this.text = null;
          }
        }
      case 51: break;
      case 22: 
        {
          try {
            this.appendTitledText();
          } finally {
            this.text = null;
          }
        }
      case 52: break;
      case 23: 
        {
          builderContext.append("<h2>");
          clone(yytext(2, 3)).process(builderContext);
          builderContext.append("</h2>");
        }
      case 53: break;
      case 24: 
        {
          builderContext.append("<strong>");
          clone(yytext(3, 3)).process(builderContext);
          builderContext.append("</strong>");
        }
      case 54: break;
      case 25: 
        {
          try {
            builderContext.append("<del>");
            clone(yytext(2, 2)).processSafe(builderContext);
            builderContext.append("</del>");
          } finally {
            this.text = null;
          }
        }
      case 55: break;
      case 26: 
        {
          builderContext.append("<h3>");
          clone(yytext(3, 4)).process(builderContext);
          builderContext.append("</h3>");
        }
      case 56: break;
      case 27: 
        {
          builderContext.append("<h4>");
          clone(yytext(4, 5)).process(builderContext);
          builderContext.append("</h4>");
        }
      case 57: break;
      case 28: 
        {
          builderContext.append("<strong><em>");
          clone(yytext(5, 5)).process(builderContext);
          builderContext.append("</em></strong>");
        }
      case 58: break;
      case 29: 
        {
          try {
            int beg = getText().indexOf('}');
            String textToColor = yytext(beg + 1, 7);
            String color = getText().substring(7, beg);
            builderContext.append("<font color=\"");
            builderContext.append(BaseHtmlStringUtil.html(color));
            builderContext.append("\">");
            clone(textToColor).processSafe(builderContext);
            builderContext.append("</font>");
          } finally {
            this.text = null;
          }
        }
        break;
      case 30: break;
      default: 
        if (zzInput == YYEOF && zzStartRead == zzCurrentPos) {
          zzAtEOF = true;
            return null;
        }
        else {
          zzScanError(ZZ_NO_MATCH);
        }
      }
    }
  }


}
