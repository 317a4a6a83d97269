// Stand-in for the host platform: the level of a notice.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info
}
