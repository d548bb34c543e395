// Stand-in for the platform.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No
}
