/*
 * Declares JNA structures whose public fields JNA lays out in native memory in the order each
 * FieldOrder annotation gives, so that order must match the native layout. DWM_BLURBEHIND alone
 * builds on a type mapper that sends its long field as a 32-bit value; the other structures use
 * JNA's default mapping.
 */
package ovh.crystallauncher.crystalwrapper.gui.winapi;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

/**
 * The native structures that DwmApi passes to user32 and dwmapi.
 */
public class Structures {

    @Structure.FieldOrder({"cxLeftWidth", "cxRightWidth", "cyTopHeight", "cyBottomHeight"})
    public static class MARGINS extends Structure {
        public int cxLeftWidth;
        public int cxRightWidth;
        public int cyTopHeight;
        public int cyBottomHeight;
    }

    @Structure.FieldOrder({"LEFT", "TOP", "RIGHT", "BOTTOM"})
    public static class RECT extends Structure {
        public int LEFT;
        public int TOP;
        public int RIGHT;
        public int BOTTOM;
    }

    @Structure.FieldOrder({"dwFlags", "fEnable", "hRgnBlur", "fTransitionOnMaximized"})
    public static class DWM_BLURBEHIND extends Structure {
        /**
         * dwFlags is a 32-bit DWORD natively; this mapper keeps the Java long at that size.
         */
        private static final DefaultTypeMapper DWORD = new DefaultTypeMapper();

        static {
            // Registered once in the static block, which runs before any instance passes DWORD to
            // the super constructor, so every DWM_BLURBEHIND gets it.
            DWORD.addTypeConverter(long.class, new TypeConverter() {
                @Override
                public Object toNative(Object value, ToNativeContext context) {
                    // Keeps the low 32 bits: 1L becomes 1, and a value above 2^31-1 wraps to a
                    // negative int with the same bits.
                    return ((Long) value).intValue();
                }

                @Override
                public Object fromNative(Object value, FromNativeContext context) {
                    // Reads the 32 bits back as unsigned, so a native -1 becomes 4294967295
                    // instead of -1.
                    return Integer.toUnsignedLong((Integer) value);
                }

                @Override
                public Class<?> nativeType() {
                    return Integer.class;
                }
            });
        }

        public long dwFlags;
        // JNA's default mapping turns a Java boolean into a 32-bit int, 1 or 0.
        public boolean fEnable;
        public Pointer hRgnBlur;
        public boolean fTransitionOnMaximized;

        public DWM_BLURBEHIND() {
            super(DWORD);
        }
    }

    @Structure.FieldOrder({"nAccentState", "nFlags", "nColor", "nAnimationId"})
    public static class ACCENTPOLICY extends Structure {
        public int nAccentState;
        public int nFlags;
        public int nColor;
        public int nAnimationId;
    }

    @Structure.FieldOrder({"nAttribute", "pData", "ulDataSize"})
    public static class WINCOMPATTRDATA extends Structure {
        public int nAttribute;
        public Pointer pData;
        /**
         * A SIZE_T, 64 bits on the 64-bit JVMs that the pre-loader runs on.
         */
        public long ulDataSize;
    }
}
