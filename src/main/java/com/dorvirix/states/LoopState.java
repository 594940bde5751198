/*
 * Holds an initiator and a list of counterparties as a ledger state governed by LoopContract.
 * getParticipants joins the two so that every listed party is a participant and records the state.
 * The constructor stores the given list as it is, and the getter returns that same list, so later
 * changes to it show through the state.
 */
package com.dorvirix.states;

import com.dorvirix.contracts.LoopContract;

import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.BelongsToContract;
import net.corda.core.contracts.ContractState;
import net.corda.core.identity.AbstractParty;
import net.corda.core.identity.Party;

import org.jetbrains.annotations.NotNull;

@BelongsToContract(LoopContract.class)
public class LoopState implements ContractState {
    private final Party initiator;
    private final List<Party> counterParties;

    public LoopState(final Party initiator, final List<Party> counterParties) {
        this.initiator = initiator;
        this.counterParties = counterParties;
    }

    public Party getInitiator() {
        return initiator;
    }

    public List<Party> getCounterParties() {
        return counterParties;
    }

    // The initiating party and every counterparty.
    @NotNull
    @Override
    public List<AbstractParty> getParticipants() {
        // The initiator comes first, then the counterparties in list order, with duplicates kept;
        // the flow tests compare against exactly this order.
        List<AbstractParty> participants = new ArrayList<>();
        participants.add(initiator);
        participants.addAll(counterParties);
        return participants;
    }
}
