/*
 * Runs DorviRix on an in-memory mock network of three nodes, each time from the first node with
 * the other two as counterparties. It then checks the vaults after a valid Loop call and the exact
 * error messages of bad calls. The network and nodes are static, shared by every test, and stopped
 * once after the class.
 */
package com.dorvirix.flows;

import com.dorvirix.states.LoopState;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.corda.core.contracts.StateAndRef;
import net.corda.core.identity.Party;
import net.corda.testing.node.MockNetwork;
import net.corda.testing.node.StartedMockNode;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DorviRixTests {
    private static final MockNetwork network = new MockNetwork(Arrays.asList("com.dorvirix"));
    private static final List<StartedMockNode> nodes = Arrays.asList(
            network.createPartyNode(null), network.createPartyNode(null), network.createPartyNode(null));

    @AfterClass
    public static void tearDown() {
        network.stopNodes();
    }

    private static Party party(int i) {
        return nodes.get(i).getInfo().getLegalIdentities().get(0);
    }

    private static Future<Void> run(String function, String... args) {
        Future<Void> future = nodes.get(0).startFlow(new DorviRix(function, Arrays.asList(args),
                network.getDefaultNotaryIdentity(), Arrays.asList(party(1), party(2))));
        // runNetwork delivers queued messages until none are left, so the flow has run as far as
        // it can before the future is returned; a failure only shows when get is called.
        network.runNetwork();
        return future;
    }

    @Test
    public void loopRecordsOneLoopStateOnEveryParty() throws Exception {
        run("Loop", "0", "10", "first").get();
        for (StartedMockNode node : nodes) {
            // Vault queries on a mock node must run inside a database transaction, which
            // node.transaction supplies.
            List<StateAndRef<LoopState>> states = node.transaction(() ->
                    node.getServices().getVaultService().queryBy(LoopState.class).getStates());
            assertEquals(1, states.size());
            // The order must match getParticipants: initiator first, then the counterparties in
            // the order passed to the flow.
            assertEquals(Arrays.asList(party(0), party(1), party(2)), states.get(0).getState().getData().getParticipants());
        }
    }

    @Test
    public void wrongCallsFail() throws InterruptedException {
        // A Loop call with two arguments and a call to an unknown function each fail inside the
        // flow with these exact messages.
        assertFailure("Call to Loop must have 3 parameters", run("Loop", "1", "2"));
        assertFailure("Not yet implemented function called", run("Sum", "1", "2", "3"));
    }

    private static void assertFailure(String message, Future<Void> future) throws InterruptedException {
        try {
            future.get();
            // fail throws an AssertionError rather than an ExecutionException, so it escapes the
            // catch below and fails the test.
            fail("expected: " + message);
        } catch (ExecutionException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }
}
