/*
 * Counterparty side of DorviRix, started once per session the initiator opens. It checks the
 * proposed transaction and signs it only if it consumes nothing, creates at least one output, has
 * only LoopState outputs and has only Dummy commands. It then waits on the same session for that
 * exact transaction to be notarised and recorded.
 */
package com.dorvirix.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.dorvirix.contracts.LoopContract;
import com.dorvirix.states.LoopState;

import net.corda.core.crypto.SecureHash;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatedBy;
import net.corda.core.flows.ReceiveFinalityFlow;
import net.corda.core.flows.SignTransactionFlow;
import net.corda.core.transactions.SignedTransaction;
import net.corda.core.transactions.WireTransaction;

import org.jetbrains.annotations.NotNull;

import static net.corda.core.contracts.ContractsDSL.requireThat;

// ******************
// * Responder Flow *
// ******************

@InitiatedBy(DorviRix.class)
public class DorviRixResponder extends FlowLogic<Void> {
    private final FlowSession otherPartySession;

    public DorviRixResponder(final FlowSession otherPartySession) {
        this.otherPartySession = otherPartySession;
    }

    @Suspendable
    @Override
    public Void call() throws FlowException {
        // Declared locally so the checks are tied to this responder's session.
        class SignTxFlow extends SignTransactionFlow {
            SignTxFlow(FlowSession otherPartySession) {
                super(otherPartySession);
            }

            @Override
            protected void checkTransaction(@NotNull final SignedTransaction stx) {
                // Only transactions that create LoopStates under the Dummy command are signed.
                final WireTransaction tx = stx.getTx();
                // A failed condition throws with its message, and the transaction is then not
                // signed.
                requireThat(require -> {
                    require.using("No inputs should be consumed.", tx.getInputs().isEmpty());
                    require.using("At least one output should be created.", !tx.getOutputStates().isEmpty());
                    require.using("All outputs must be LoopStates.",
                            tx.getOutputStates().stream().allMatch(state -> state instanceof LoopState));
                    require.using("All commands must be LoopContract.Dummy.",
                            tx.getCommands().stream().allMatch(cmd -> cmd.getValue() instanceof LoopContract.Dummy));
                    return null;
                });
            }
        }
        // The id of the transaction we signed is kept so that only that transaction is accepted
        // for recording afterwards.
        final SecureHash expectedTxId = subFlow(new SignTxFlow(otherPartySession)).getId();

        // Must follow signing, because the initiator runs FinalityFlow on the same session once
        // signatures are collected.
        subFlow(new ReceiveFinalityFlow(otherPartySession, expectedTxId));
        return null;
    }
}
