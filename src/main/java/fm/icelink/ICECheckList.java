/*
 * Keeps candidate pairs sorted by descending priority, sorting again on each add, and
 * getCandidatePairs returns a snapshot array. The sort happens at add time, so each pair's
 * priority should be assigned before the pair is added.
 */
package fm.icelink;

import java.util.ArrayList;

public class ICECheckList
{
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<>();

	public synchronized void addCandidatePair(ICECandidatePair candidatePair) {
		_candidatePairs.add(candidatePair);
		_candidatePairs.sort((a, b) -> Long.compare(b.getPriority(), a.getPriority()));
	}

	public synchronized ICECandidatePair[] getCandidatePairs() {
		return _candidatePairs.toArray(new ICECandidatePair[0]);
	}
}
