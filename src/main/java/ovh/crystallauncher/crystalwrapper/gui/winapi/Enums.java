/*
 * Two single-constant enums, each carrying the int that native calls receive through getValue
 * rather than the constant's ordinal.
 */
package ovh.crystallauncher.crystalwrapper.gui.winapi;

public class Enums {

    public enum AccentState {
        /**
         * getValue gives 3 here, whereas ordinal() would give 0.
         */
        ACCENT_ENABLE_BLURBEHIND(3);

        private final int value;

        AccentState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum WindowComposionAttribute {
        WCA_ACCENT_POLICY(19);

        private final int value;

        WindowComposionAttribute(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
