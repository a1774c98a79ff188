/*
 * Two task types, identified only by their constant names.
 */
package kd.fi.v2.fah.constant.enums.task;

public enum BackgroundTaskTypeEnum {
    Common_Create_Event, Common_Create_EventLine
}
