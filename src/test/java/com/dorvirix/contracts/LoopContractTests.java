/*
 * Checks LoopContract on one transaction whose output is a LoopState from PartyA to PartyB and
 * PartyC. Each tweak adds a failing command setup that is discarded afterwards, so the final valid
 * command is the only one left when verifies runs. The mock services know all three identities and
 * scan the com.dorvirix package.
 */
package com.dorvirix.contracts;

import com.dorvirix.states.LoopState;

import java.util.Arrays;

import net.corda.core.identity.CordaX500Name;
import net.corda.testing.core.DummyCommandData;
import net.corda.testing.core.TestIdentity;
import net.corda.testing.node.MockServices;

import org.junit.Test;

import static net.corda.testing.node.NodeTestUtils.ledger;

public class LoopContractTests {
    private final TestIdentity a = new TestIdentity(new CordaX500Name("PartyA", "London", "GB"));
    private final TestIdentity b = new TestIdentity(new CordaX500Name("PartyB", "London", "GB"));
    private final TestIdentity c = new TestIdentity(new CordaX500Name("PartyC", "London", "GB"));

    @Test
    public void loopNeedsTheDummyCommandSignedByEveryCounterparty() {
        ledger(new MockServices(Arrays.asList("com.dorvirix"), a, b, c), l -> {
            l.transaction(tx -> {
                tx.output(LoopContract.class.getName(), new LoopState(a.getParty(), Arrays.asList(b.getParty(), c.getParty())));
                tx.tweak(t -> {
                    // A command of another type leaves no Dummy command, so requireSingleCommand
                    // fails before any signer is checked.
                    t.command(b.getPublicKey(), DummyCommandData.INSTANCE);
                    return t.failsWith("Required com.dorvirix.contracts.LoopContract.Dummy command");
                });
                tx.tweak(t -> {
                    // The right command signed only by B lacks C's key and breaks the signer rule.
                    t.command(b.getPublicKey(), new LoopContract.Dummy());
                    return t.failsWith("Every counterparty must sign.");
                });
                // Both counterparties sign; A's key is not needed for the contract to verify.
                tx.command(Arrays.asList(b.getPublicKey(), c.getPublicKey()), new LoopContract.Dummy());
                return tx.verifies();
            });
            return null;
        });
    }
}
