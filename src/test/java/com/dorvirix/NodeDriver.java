/*
 * Builds the three nodes in-process and waits on each start, then passes the identities of the
 * second and third node as counterparties to the flow run from the first. After the flow returns,
 * it queries each node's vault for LoopState and prints that node's organisation with the
 * organisations of the state's participants.
 */
package com.dorvirix;

import com.dorvirix.flows.DorviRix;
import com.dorvirix.states.LoopState;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import net.corda.core.identity.CordaX500Name;
import net.corda.core.identity.Party;
import net.corda.core.utilities.KotlinUtilsKt;
import net.corda.testing.driver.DriverParameters;
import net.corda.testing.driver.NodeHandle;
import net.corda.testing.driver.NodeParameters;

import static net.corda.testing.driver.Driver.driver;

// Starts the notary and the nodes PartyA, PartyB and PartyC with this CorDapp, runs DorviRix on PartyA over
// RPC with the function and arguments given (e.g. Loop 0 10 first), prints the outcome and stops the nodes.
public class NodeDriver {
    public static void main(String[] args) {
        List<String> words = Arrays.asList(args);
        driver(new DriverParameters().withStartNodesInProcess(true)
                .withExtraCordappPackagesToScan(Arrays.asList("com.dorvirix")), dsl -> {
            // Collecting the start futures into a list before waiting lets all three nodes start
            // at once; a lazy stream would instead start and wait for each node in turn.
            // getOrThrow with a null timeout waits without limit.
            List<NodeHandle> nodes = Arrays.asList("PartyA", "PartyB", "PartyC").stream()
                    .map(name -> dsl.startNode(new NodeParameters().withProvidedName(new CordaX500Name(name, "London", "GB"))))
                    .collect(Collectors.toList()).stream()
                    .map(future -> KotlinUtilsKt.getOrThrow(future, null)).collect(Collectors.toList());
            List<Party> counterParties = Arrays.asList(party(nodes.get(1)), party(nodes.get(2)));
            try {
                // The first argument is the function name and the rest are its arguments; with no
                // arguments words.get(0) throws before any flow starts. Blocking on
                // getReturnValue().get() makes the vault queries below run only after the flow has
                // finished.
                nodes.get(0).getRpc().startFlowDynamic(DorviRix.class, words.get(0), words.subList(1, words.size()),
                        dsl.getDefaultNotaryIdentity(), counterParties).getReturnValue().get();
                for (NodeHandle node : nodes) {
                    node.getRpc().vaultQuery(LoopState.class).getStates().forEach(state -> System.out.println(
                            party(node).getName().getOrganisation() + " holds a LoopState with participants "
                                    + state.getState().getData().getParticipants().stream()
                                    .map(party -> party.nameOrNull().getOrganisation()).collect(Collectors.toList())));
                }
            } catch (InterruptedException | ExecutionException e) {
                // ExecutionException wraps the exception thrown by the flow, so its cause carries
                // the flow's own message.
                System.out.println("DorviRix failed: " + e.getCause().getMessage());
            }
            return null;
        });
        System.exit(0);
    }

    /**
     * Takes the first legal identity listed for the node.
     */
    private static Party party(NodeHandle node) {
        return node.getNodeInfo().getLegalIdentities().get(0);
    }
}
