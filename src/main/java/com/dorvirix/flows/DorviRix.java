/*
 * Initiating Corda flow, started over RPC, that takes a function name and string arguments and,
 * for "Loop", issues one LoopState under a LoopContract.Dummy command. The constructor stores the
 * inputs and builds a one-step progress tracker. call() checks the function name and argument
 * count, then parses the first two arguments as integers for loop(). loop() builds the
 * transaction, signs it with our key, gathers every counterparty's signature and then notarises
 * and records it. Both subflows share one session list, and each counterparty answers through
 * DorviRixResponder.
 */
package com.dorvirix.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.dorvirix.contracts.LoopContract;
import com.dorvirix.states.LoopState;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.Command;
import net.corda.core.flows.CollectSignaturesFlow;
import net.corda.core.flows.FinalityFlow;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatingFlow;
import net.corda.core.flows.StartableByRPC;
import net.corda.core.identity.Party;
import net.corda.core.transactions.SignedTransaction;
import net.corda.core.transactions.TransactionBuilder;
import net.corda.core.utilities.ProgressTracker;

// ************
// * Flow DorviRix *
// ************

@InitiatingFlow
@StartableByRPC
public class DorviRix extends FlowLogic<Void> {
    /**
     * Holds the constructor's argument list as an array; a Loop call needs exactly three, the
     * first two parsed as integers and the third used only in the progress step label.
     */
    private final String[] args;
    private final String function;
    /**
     * Set only when the constructor receives a non-null value, otherwise left null.
     */
    private Party notary;
    private List<Party> counterParties;
    private final ProgressTracker.Step loop;
    private final ProgressTracker progressTracker;

    @Override
    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public DorviRix(final String functionConstructor, final List<String> args, final Party notaryConstructor, final List<Party> counterPartiesConstructor) {
        if (notaryConstructor != null)
            notary = notaryConstructor;
        if (counterPartiesConstructor != null)
            counterParties = counterPartiesConstructor;
        function = functionConstructor;
        this.args = args.toArray(new String[0]);
        // Too few arguments are reported by call()
        String signature = this.args.length > 2 ? this.args[2] : "";
        loop = new ProgressTracker.Step("loop " + signature);
        progressTracker = new ProgressTracker(loop);
    }
    
    @Suspendable
    private void loop(int start, int end) throws FlowException {
        // Placeholder fiber call
        for(int i=start; i<end; i++){
            int j = start + i;
        }

        // VALID TRANSACTION FILLING :

        // Build transaction
        TransactionBuilder txBuilder = new TransactionBuilder(notary);

        // Adding LoopState to transaction
        LoopState outputState = new LoopState(getOurIdentity(), counterParties);
        txBuilder.addOutputState(outputState);

        // Adding command to transaction
        // Command contains the public keys of the counterparties, which must sign
        List<PublicKey> requiredSigners = new ArrayList<>();
        // Each counterparty's owning key becomes a required signer, so the transaction is only
        // complete once every one of them has signed.
        counterParties.forEach(party -> requiredSigners.add(party.getOwningKey()));
        Command<LoopContract.Dummy> command = new Command<>(new LoopContract.Dummy(), requiredSigners);
        txBuilder.addCommand(command);

        // Building / Signing / Collecting signatures / Notarizing  Transaction
        // MUST be done via subflows : collectSignaturesFlow and FinalityFlow

        // Signing transaction
        SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

        // Collecting other parties'signatures
        List<FlowSession> sessionList = new ArrayList<>();
        // One session per counterparty, reused by both subflows so each responder first signs and
        // then receives finality on that same session.
        counterParties.forEach(party -> sessionList.add(initiateFlow(party)));
        try {
            // CollectSignaturesFlow expects the transaction to already carry our signature, which
            // is why signInitialTransaction runs first.
            SignedTransaction fullySignedTx = subFlow(new CollectSignaturesFlow(signedTx, sessionList, CollectSignaturesFlow.tracker()));
            // Finality Flow : Notarize & record transaction
            subFlow(new FinalityFlow(fullySignedTx, sessionList));
        } catch (FlowException ex) {
            getLogger().error("Error while handling flow " + ex.getMessage());
            // The rethrown exception adds this flow's run id to the original message so the
            // failure can be traced to a specific run.
            throw new FlowException("Error while handling flow " + getRunId() + " " + ex.getMessage());
        }

        // Update progressTracker
        progressTracker.setCurrentStep(loop);
    }


    @Override
    // @Suspendables are methods that are both Fiber and Corda callable
    @Suspendable
    public Void call() throws FlowException {
        if ("Loop".equals(function)) {
            if (args.length != 3) {
                throw new FlowException("Call to Loop must have 3 parameters");
            }
            // Casting input strings to ints
            int start = Integer.parseInt(args[0]);
            int end = Integer.parseInt(args[1]);
            loop(start, end);
            return null;
        } else {
            throw new FlowException("Not yet implemented function called");
        }
    }
}
