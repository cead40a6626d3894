/*
 * Holds one program-wide RadioDescriptor; getDescriptor returns null until setDescriptor is
 * called.
 */
package ntc.radio;

public class Radio {

    private static RadioDescriptor desc;

    public static RadioDescriptor getDescriptor() {
        return desc;
    }

    public static void setDescriptor(RadioDescriptor d) {
        desc = d;
    }

}
