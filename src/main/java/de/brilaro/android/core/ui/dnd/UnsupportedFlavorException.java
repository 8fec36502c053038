package de.brilaro.android.core.ui.dnd;

public class UnsupportedFlavorException extends Exception {
    public UnsupportedFlavorException(DataFlavor flavor) {
        super("unsupported flavor: " + flavor);
    }
}
