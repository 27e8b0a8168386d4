package ru.seltevo.bgbilling.kernel.network.radius.nas;

/**
 * Told by a {@link NasConnectionInspector} when the NAS did not carry out a kill or a modify
 * request for a connection.
 */
public interface NasConnectionListener {

	public void notKilled(NasConnection<?> con);

	public void notModified(NasConnection<?> con);
}
