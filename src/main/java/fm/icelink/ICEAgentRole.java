/*
 * Agent role; ICECandidatePair.assignPriority reads it to pick which candidate's priority counts
 * as the controlling one.
 */
package fm.icelink;

public enum ICEAgentRole
{
	Controlling, Controlled
}
