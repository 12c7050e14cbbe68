/*
 * Eight role names, the values held in DepartmentAccess.roles.
 */
package se.dravavia.dm80.rest.tes.misc;

public enum Role {
    Performer, LockInstall, RegisterRfid, AlarmOp, LSSPerformer, CameraViewer, CameraAlarmViewer,
    CreateClientKey
}
