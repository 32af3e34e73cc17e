// Stand-in for the terminal board's vendor callback type (remote.*), which no registry serves.
// device.control.CallbackHolder only stores it; nothing calls a member.
package remote;

public interface DeviceCallback {
}
