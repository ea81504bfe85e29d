/*
 * Check state of a candidate pair; Waiting is the only value defined.
 */
package fm.icelink;

public enum ICECandidatePairState
{
	Waiting
}
