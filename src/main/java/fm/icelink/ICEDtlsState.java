/*
 * Names the states that a DTLS exchange can report.
 */
package fm.icelink;

public enum ICEDtlsState
{
	Inactive, Running, Finished, Failed
}
