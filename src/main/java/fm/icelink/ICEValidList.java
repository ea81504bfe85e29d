/*
 * Synchronized list of valid pairs kept in insertion order, with no sorting or duplicate checks;
 * getCandidatePairs returns a snapshot.
 */
package fm.icelink;

import java.util.ArrayList;

public class ICEValidList
{
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<>();

	public synchronized void addCandidatePair(ICECandidatePair candidatePair) {
		_candidatePairs.add(candidatePair);
	}

	public synchronized ICECandidatePair[] getCandidatePairs() {
		return _candidatePairs.toArray(new ICECandidatePair[0]);
	}
}
