// Stand-in for the platform enum: the level of an operation's message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning
}
