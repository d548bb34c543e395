// Stand-in for the platform.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
