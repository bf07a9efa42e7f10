/*
 * Exposes a few Windows shell, window-placement and DWM effects for AWT windows by calling native
 * functions through JNA, looked up by name on each call. The user32, shell32 and dwmapi libraries
 * are fetched once, lazily, by loadNatives, which every public method calls first so that on other
 * platforms it returns without doing anything. dwmapi is only loaded on Vista or later, and the
 * methods that use it check that same condition before touching it. Window handles come from the
 * AWT window's native peer, and the JNA structures are filled in Java before each call.
 */
package ovh.crystallauncher.crystalwrapper.gui.winapi;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

import ovh.crystallauncher.crystalwrapper.utils.os.OS;
import ovh.crystallauncher.crystalwrapper.utils.os.WinOS;

public class DwmApi {

    /**
     * These stay null until loadNatives runs on Windows, and dwmapi also stays null before Vista.
     */
    private static NativeLibrary user32, shell32, dwmapi;
    private static boolean nativesLoaded = false;

    private static final Logger logger = Logger.getLogger(DwmApi.class.getName());

    /**
     * Returns false only when the platform is not Windows; after the first successful load it
     * returns true without fetching the libraries again.
     */
    private static boolean loadNatives() {
        if (!nativesLoaded) {
            if (OS.getCurrentPlatform() != OS.WINDOWS)
                return false;

            user32 = NativeLibrary.getInstance("user32");
            shell32 = NativeLibrary.getInstance("shell32");
            if (WinOS.isWindowsVistaOrLater()) {
                logger.log(Level.INFO, "Loading DWM api...");
                dwmapi = NativeLibrary.getInstance("dwmapi");
            }
            // Set only after all fetches return, so if a library lookup throws, the flag stays
            // false and the next call tries again.
            nativesLoaded = true;
        }
        return true;
    }

    public static void refreshExtensions() {
        if (!loadNatives()) return;

        final Function win_SHChangeNotify = shell32.getFunction("SHChangeNotify");

        // SHCNE_ASSOCCHANGED
        win_SHChangeNotify.invoke(new Object[]{0x08000000L, 0, null, null});
    }

    public static void addShadow(Window window) {
        if (!loadNatives()) return;

        // This is the same test that decided whether dwmapi was loaded, so it keeps the dwmapi
        // lookups below from running on a null library.
        if (WinOS.isWindowsVistaOrLater()) {
            WinDef.HWND hWnd = new WinDef.HWND(Native.getWindowPointer(window));
            logger.log(Level.INFO, "!!" + hWnd);


            // The final argument, 4, is the byte size of the int held by the IntByReference.
            final Function win_DwmSetWindowAttribute = dwmapi.getFunction("DwmSetWindowAttribute");

            // DWMWA_NCRENDERING_POLICY = DWMNCRP_ENABLED
            win_DwmSetWindowAttribute.invoke(new Object[]{
                    hWnd,
                    2,
                    new IntByReference(2),
                    4
            });

            // One-pixel margins on every side extend the DWM frame just slightly into the client
            // area.
            Structures.MARGINS shadow_on = new Structures.MARGINS();
            shadow_on.cxLeftWidth = 1;
            shadow_on.cxRightWidth = 1;
            shadow_on.cyTopHeight = 1;
            shadow_on.cyBottomHeight = 1;

            final Function win_DwmExtendFrameIntoClientArea = dwmapi.getFunction("DwmExtendFrameIntoClientArea");
            win_DwmExtendFrameIntoClientArea.invoke(new Object[]{hWnd, shadow_on});
        }
    }

    /**
     * Centres the window on the primary screen, because SM_CXSCREEN and SM_CYSCREEN give only that
     * monitor's size; the monitor count is only logged. For example, a 1920x1080 screen and an
     * 800x600 window give xPos (1920-800)/2 = 560 and yPos (1080-600)/2 = 240.
     */
    public static void moveWindowToCenter(Window window) {
        if (!loadNatives()) return;

        final WinDef.HWND hWnd = new WinDef.HWND(Native.getWindowPointer(window));
        final Structures.RECT rc = new Structures.RECT();
        final Function win_GetWindowRect = user32.getFunction("GetWindowRect");

        // JNA writes rc before the call and reads it back afterwards, so its fields hold the
        // window's current screen rectangle.
        win_GetWindowRect.invoke(new Object[]{hWnd, rc});

        logger.log(Level.INFO, "left: {0}, top: {1}, right: {2}, bottom: {3}", new Object[]{rc.LEFT, rc.TOP, rc.RIGHT, rc.BOTTOM});

        final int monitorCount = user32.getFunction("GetSystemMetrics").invokeInt(new Object[]{WinUser.SM_CMONITORS});
        final int x = user32.getFunction("GetSystemMetrics").invokeInt(new Object[]{WinUser.SM_CXSCREEN});
        final int y = user32.getFunction("GetSystemMetrics").invokeInt(new Object[]{WinUser.SM_CYSCREEN});

        logger.log(Level.INFO, "GetSystemMetrics -> x:{0}, y:{1}, monitors: {2}", new Object[]{x, y, monitorCount});

        // Integer division rounds odd differences toward zero, and a window larger than the screen
        // gets a negative position.
        final int xPos = (x - (rc.RIGHT - rc.LEFT)) / 2;
        final int yPos = (y - (rc.BOTTOM - rc.TOP)) / 2;

        final Function win_SetWindowPos = user32.getFunction("SetWindowPos");

        // The insert-after handle of 0 and the zero width and height are ignored, because
        // SWP_NOZORDER and SWP_NOSIZE keep the current z-order and size.
        win_SetWindowPos.invoke(new Object[] {
                hWnd,
                0,
                xPos, // X Pos
                yPos, // Y Pos
                0,
                0,
                WinUser.SWP_NOSIZE | WinUser.SWP_NOZORDER
        });
    }

    /**
     * Matches os.name exactly, ignoring case: only "Windows Vista" and "Windows 7" use
     * DwmEnableBlurBehindWindow. Any other Vista-or-later name uses an accent policy through
     * SetWindowCompositionAttribute instead.
     */
    public static void addBlur(Window window) {
        if (!loadNatives()) return;

        if (WinOS.isWindowsVistaOrLater()) {

            String os = System.getProperty("os.name");

            WinDef.HWND hWnd = new WinDef.HWND(Native.getWindowPointer(window));

            if (os.equalsIgnoreCase("windows vista") || os.equalsIgnoreCase("windows 7")) {

                Structures.DWM_BLURBEHIND dwmbb = new Structures.DWM_BLURBEHIND();
                dwmbb.dwFlags = 1L; // DWM_BB_ENABLE
                dwmbb.fEnable = true;
                dwmbb.fTransitionOnMaximized = false;

                final Function win_DwmEnableBlurBehindWindow = dwmapi.getFunction("DwmEnableBlurBehindWindow");

                win_DwmEnableBlurBehindWindow.invoke(new Object[]{hWnd, dwmbb});

            } else {

                Structures.ACCENTPOLICY accentPolicy = new Structures.ACCENTPOLICY();
                accentPolicy.nAccentState = Enums.AccentState.ACCENT_ENABLE_BLURBEHIND.getValue();
                accentPolicy.nFlags = 0;
                accentPolicy.nColor = 0;
                accentPolicy.nAnimationId = 0;
                // The policy reaches native code only through the raw pointer in data, so JNA will
                // not sync it automatically. write() copies the Java fields into native memory
                // before the call.
                final int policySize = accentPolicy.size();
                accentPolicy.write();

                Structures.WINCOMPATTRDATA data = new Structures.WINCOMPATTRDATA();
                data.nAttribute = Enums.WindowComposionAttribute.WCA_ACCENT_POLICY.getValue();
                data.pData = accentPolicy.getPointer();
                data.ulDataSize = policySize;

                final Function win_SetWindowCompositionAttribute = user32.getFunction("SetWindowCompositionAttribute");

                win_SetWindowCompositionAttribute.invoke(new Object[]{hWnd, data});
            }
        }
    }


}
