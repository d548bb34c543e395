// Stand-in for the platform.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
