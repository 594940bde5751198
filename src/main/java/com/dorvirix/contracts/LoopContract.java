/*
 * Checks transactions that carry LoopState outputs. The transaction must hold exactly one Dummy
 * command, and for each LoopState output every counterparty's owning key must be among that
 * command's signers. The initiator's key is not checked, and with no LoopState outputs only the
 * command rule applies.
 */
package com.dorvirix.contracts;

import com.dorvirix.states.LoopState;

import net.corda.core.contracts.CommandData;
import net.corda.core.contracts.CommandWithParties;
import net.corda.core.contracts.Contract;
import net.corda.core.transactions.LedgerTransaction;

import org.jetbrains.annotations.NotNull;

import static net.corda.core.contracts.ContractsDSL.requireSingleCommand;
import static net.corda.core.contracts.ContractsDSL.requireThat;

public class LoopContract implements Contract {
    @Override
    public void verify(@NotNull final LedgerTransaction tx) {
        // Exactly one Dummy command.
        final CommandWithParties<Dummy> command = requireSingleCommand(tx.getCommands(), Dummy.class);
        requireThat(require -> {
            for (LoopState state : tx.outputsOfType(LoopState.class)) {
                state.getCounterParties().forEach(party -> require.using("Every counterparty must sign.",
                        command.getSigners().contains(party.getOwningKey())));
            }
            // requireThat expects a returned value; null is enough because a broken rule throws
            // inside require.using.
            return null;
        });
    }

    /**
     * Carries no data and only marks the transaction, so requireSingleCommand has a type to look
     * for.
     */
    public static class Dummy implements CommandData {
    }
}
