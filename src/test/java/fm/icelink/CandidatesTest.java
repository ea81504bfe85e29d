/*
 * Tests how ICEComponent handles candidates. The cases cover pairing by address family and
 * candidate type, the suppression flags, listing order and removal, valid and nominated pairs,
 * choosing and locking the active pair, and the component's synchronization source. JUnit builds a
 * new instance for each test, so each test starts with a new component of a one-stream agent.
 */
package fm.icelink;

import static fm.icelink.ICEAgentRole.*;
import static org.junit.Assert.*;
import org.junit.Test;

public class CandidatesTest
{
	ICEMediaStream stream = new ICEMediaStream(new ICEAgent(), "audio");

	ICEComponent component = new ICEComponent(1, stream);

	static TransportAddress address(String ipAddress) {
		return new TransportAddress(ipAddress, 5000);
	}

	static ICEUdpHostCandidate host(String ipAddress, long priority) {
		return new ICEUdpHostCandidate(address(ipAddress), priority);
	}

	/**
	 * Pairs a local IPv6 host of the given priority with a remote of priority 1. As controlling, a
	 * priority of 10 gives 2^32·1 + 2·10 + 1, so a higher argument gives a higher pair priority.
	 */
	ICECandidatePair nominate(long priority) {
		ICECandidatePair pair = new ICECandidatePair(host("::1", priority), host("::2", 1), component);
		pair.assignPriority(Controlling);
		pair.setNominated(true);
		component.getValidList().addCandidatePair(pair);
		return pair;
	}

	@Test
	public void localCandidatesPairWithRemotesOfTheirAddressType() {
		component.addRemoteCandidate(host("127.0.0.1", 100), Controlling);
		component.addRemoteCandidate(host("::1", 200), Controlling);
		assertTrue(component.addCandidate(host("127.0.0.2", 300), Controlling));
		assertTrue(component.addCandidate(new ICEUdpServerReflexiveCandidate(address("::2"), 500), Controlled));
		assertTrue(component.addCandidate(new ICEUdpPeerReflexiveCandidate(address("127.0.0.3"), 400), Controlled));
		ICECandidatePair[] pairs = component.getCheckList().getCandidatePairs();
		assertEquals(2, pairs.length);
		// Pair priority is 2^32·min(G,D) + 2·max(G,D) + (G>D ? 1 : 0), where G is the controlling
		// side's priority. Here the local candidate is Controlled, so G = 200 (remote) and D =
		// 500, and the last term is 0.
		assertEquals((1L << 32) * 200 + 2 * 500, pairs[0].getPriority());
		// Here the local host is Controlling, so G = 300 and D = 100. The pairs are listed from
		// highest priority down, and the local peer reflexive candidate forms no pair.
		assertEquals((1L << 32) * 100 + 2 * 300 + 1, pairs[1].getPriority());
		assertEquals(ICECandidatePairState.Waiting, pairs[1].getState());
	}

	@Test
	public void suppressedTypesAreRefused() {
		stream.setSuppressPrivateCandidates(true);
		stream.setSuppressPublicCandidates(true);
		stream.setSuppressRelayCandidates(true);
		component.addRemoteCandidate(host("::1", 1), Controlling);
		// With all three flags set, this test expects host, server reflexive and relayed
		// candidates to be refused and nothing to be stored or paired.
		assertFalse(component.addCandidate(host("::2", 1), Controlling));
		assertFalse(component.addCandidate(new ICEUdpServerReflexiveCandidate(address("::2"), 1), Controlling));
		assertFalse(component.addCandidate(new ICEUdpRelayedCandidate(address("::2"), 1), Controlling));
		assertEquals(0, component.getCandidates().length + component.getCheckList().getCandidatePairs().length);
	}

	@Test
	public void remoteCandidatesPairWithLocalsButPeerReflexiveOnes() {
		component.addCandidate(host("127.0.0.1", 100), Controlled);
		assertTrue(component.addRemoteCandidate(new ICEUdpRelayedCandidate(address("127.0.0.2"), 300), Controlled));
		assertTrue(component.addRemoteCandidate(new ICEUdpPeerReflexiveCandidate(address("127.0.0.3"), 400), Controlled));
		assertTrue(component.addRemoteCandidate(host("::1", 400), Controlled));
		ICECandidatePair[] pairs = component.getCheckList().getCandidatePairs();
		// All three remotes are accepted, but only the relayed one pairs. The peer reflexive
		// remote forms no pair, and the IPv6 host has no IPv6 local candidate.
		assertEquals(1, pairs.length);
		// As Controlled, G is the remote 300 and D is the local 100, so the last term is 1.
		assertEquals((1L << 32) * 100 + 2 * 300 + 1, pairs[0].getPriority());
	}

	@Test
	public void candidatesAreListedByTypeAndRemoved() {
		ICECandidate host = host("::1", 1), serverReflexive = new ICEUdpServerReflexiveCandidate(address("::2"), 1);
		ICECandidate relayed = new ICEUdpRelayedCandidate(address("::3"), 1), peerReflexive = new ICEUdpPeerReflexiveCandidate(address("::4"), 1);
		ICECandidate[] all = { host, serverReflexive, relayed, peerReflexive };
		// Adding the candidates in reverse order shows that the lists come back sorted by type,
		// not in insertion order.
		for (int i = 3; i >= 0; i--) {
			component.addCandidate(all[i], Controlling);
			component.addRemoteCandidate(all[i], Controlling);
		}
		assertArrayEquals(all, component.getCandidates());
		assertArrayEquals(all, component.getRemoteCandidates());
		// Removing a candidate from one list leaves the other list unchanged.
		component.removeCandidate(serverReflexive);
		component.removeRemoteCandidate(host);
		assertArrayEquals(new ICECandidate[] { host, relayed, peerReflexive }, component.getCandidates());
		assertArrayEquals(new ICECandidate[] { serverReflexive, relayed, peerReflexive }, component.getRemoteCandidates());
	}

	@Test
	public void nominatedPairsComeFromTheValidList() {
		assertFalse(component.getHasValid());
		ICECandidatePair pair = nominate(1);
		pair.setNominated(false);
		// A pair in the valid list counts as valid even when not nominated. The nominated check
		// reads the pair's flag as it is now.
		assertTrue(component.getHasValid() && !component.getHasNominated());
		pair.setNominated(true);
		assertTrue(component.getHasNominated());
		assertArrayEquals(new ICECandidatePair[] { pair }, component.getNominatedCandidatePairs());
	}

	@Test
	public void activePairIsTheBestNominatedOneUntilLocked() {
		ICECandidatePair first = nominate(10);
		nominate(10);
		// A second pair of equal priority does not replace the first.
		assertSame(first, component.getActiveCandidatePair());
		ICECandidatePair best = nominate(20);
		assertSame(best, component.getActiveCandidatePair());
		component.lockActiveCandidatePair();
		// Once the pair is locked, even a higher-priority nominated pair leaves it active.
		nominate(30);
		assertSame(best, component.getActiveCandidatePair());
	}

	@Test
	public void componentsHaveTheirIdAndOwnSynchronizationSource() {
		assertEquals("1", component.toString());
		// toString gives the component id. Two components of one stream get different
		// synchronization sources.
		assertNotEquals(component.getSynchronizationSource(), new ICEComponent(2, stream).getSynchronizationSource());
	}
}
