package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * StateModel represents an easily navigable tree of declared states supporting a state machine. Each state hold a reference to both its parent and child
 * states and lookups can be done upwards through ancestor states.
 *
 * @param <S> {@link com.amazon.avod.fsm.State} type
 * @param <T> {@link com.amazon.avod.fsm.Trigger} type
 */
public class StateModel<S, T> {
    /**
     * Lookups use the State's own equals and hashCode. The root is never a key.
     */
    private final Map<State<S, T>, StateModel<S, T>.Node> mStateMap;
    private final StateModel<S, T>.Node mRoot;

    /**
     * No-arg constructor
     */
    public StateModel() {
        this.mStateMap = Maps.newHashMap();
        // The root is a sentinel with null state and null parent, which is why the public
        // getCommonParent returns null when two states share only the root.
        this.mRoot = new Node(null, null);
    }

    /**
     * Declare state hierarchy, intended to be used/called before state machine starts.
     *
     * @param state {@link com.amazon.avod.fsm.State} to add to hierarchy
     */
    public void addState(final State<S, T> state) {
        addState(mRoot, state);
    }

    /**
     * Add a state as a child to an already declared state.
     *
     * @param parentState Pre-declared state
     * @param state State to consider as a child state of <em>parentState</em>
     */
    public void addState(final State<S, T> parentState, final State<S, T> state) {
        Preconditions.checkNotNull(parentState);
        // A parent must be declared before any of its children.
        Preconditions.checkState(mStateMap.containsKey(parentState), String.format("Parent state %s was not declared.", parentState));
        addState(mStateMap.get(parentState), state);
    }

    /**
     * Retrieve the declared state of a common ancestor, if any.
     *
     * @param stateA first state
     * @param stateB second state
     *
     * @return The common ancestor (may be null if none declared)
     */
    public State<S, T> getCommonParent(final State<S, T> stateA, final State<S, T> stateB) {
        Preconditions.checkNotNull(stateA);
        Preconditions.checkNotNull(stateB);
        Preconditions.checkState(mStateMap.containsKey(stateA), String.format("State %s was never declared.", stateA));
        Preconditions.checkState(mStateMap.containsKey(stateB), String.format("State %s was never declared.", stateB));
        final StateModel<S, T>.Node common = getCommonParent(mStateMap.get(stateA), mStateMap.get(stateB));

        // Returns null when the only shared node is the root. When both arguments are the same
        // state, that state itself is returned.
        return common.getState();
    }

    /**
     * Retrieve all possible ancestor states of this state, excluding self.
     *
     * Note: This method will return a list in closest-ancestor to furthest-ancestor order.
     *
     * @param state State to determine ancestors of
     *
     * @return List of state ancestors. Return empty list if none
     */
    public List<State<S, T>> getAncestors(final State<S, T> state) {
        // The boundary is the root, so the root's null state is never included.
        return getAncestors(state, mRoot);
    }

    /**
     * Retrieve all possible ancestor states of this state, excluding self up to a stopping sate (not inclusive)
     *
     * Note: This method will return a list in closest-ancestor to furthest-ancestor order.
     *
     * @param state State to determine ancestors of
     * @param stopAtState State to stop ancestor search on (not inclusive)
     *
     * @return List of state ancestors. Return empty list if none
     */
    public List<State<S, T>> getAncestors(final State<S, T> state, final State<S, T> stopAtState) {
        Preconditions.checkNotNull(stopAtState);
        Preconditions.checkState(mStateMap.containsKey(stopAtState), String.format("State %s was never declared.", stopAtState));

        // stopAtState is expected to be an ancestor of state, or state itself, which gives an
        // empty list.
        return getAncestors(state, mStateMap.get(stopAtState));
    }

    /**
     *
     * @param currentState The state to transition away from (should be the current leaf state, may be null)
     * @param newState The state to transition towards (should be a leaf state, may be null)
     * @param listToPopulateExit List to add exit states into, in exit order.
     * @param listToPopulateEnter List to add enter states into, in entry order.
     */
    public void getTransitionPath(final State<S, T> currentState,
                                  final State<S, T> newState,
                                  final List<State<S, T>> listToPopulateExit,
                                  final List<State<S, T>> listToPopulateEnter) {
        Preconditions.checkNotNull(listToPopulateExit);
        Preconditions.checkNotNull(listToPopulateEnter);

        // Initial entry: enter from the outermost ancestor down to newState.
        if (currentState == null) {
            Preconditions.checkNotNull(newState);
            // No source state, thus entering node has no common parent.
            listToPopulateEnter.addAll(Lists.reverse(getAncestors(newState)));
            listToPopulateEnter.add(newState);
        } else if (newState == null) {
            Preconditions.checkNotNull(currentState);

            // No destination state but we must exit
            final List<State<S, T>> exitingAncestors = getAncestors(currentState);
            // Exit order runs from the leaf outward to the top-level state.
            listToPopulateExit.add(currentState);
            listToPopulateExit.addAll(exitingAncestors);
        } else {
            // We may be transitioning to a declared ancestor, to a declared descendant, or to an unrelated state;
            // each case determines which states are exited and entered differently.
            final List<State<S, T>> newStateAncestors = getAncestors(newState);
            // Example with A > B > C: from C to A, the exits are [C, B, A] and the entries are
            // [A].
            if (getAncestors(currentState).contains(newState)) {
                // The ancestor being transitioned to is exited last and then re-entered.
                listToPopulateExit.add(currentState);
                listToPopulateExit.addAll(getAncestors(currentState, newState));
                listToPopulateExit.add(newState);

                // The new state must eventually be entered.
                listToPopulateEnter.add(newState);
            } else if (newStateAncestors.contains(currentState)) {
                // Must be transitioning to a declared child state, thus the common parent is the current state *and* we skip exit/enter events of the
                // current source state
                listToPopulateEnter.addAll(Lists.reverse(getAncestors(newState, currentState)));
                // Example with A > B > C: from A to C, nothing is exited and the entries are [B,
                // C].
                listToPopulateEnter.add(newState);
            } else {
                // Example with P > X > X1 and P > Y: from X1 to Y, the common parent is P, the
                // exits are [X1, X] and the entries are [Y]. A transition from a state to itself
                // gets that state as its common parent, so it exits and re-enters only itself.
                final State<S, T> commonParent = getCommonParent(newState, currentState);

                // Null means the two states share only the root.
                if (commonParent != null) {
                    // Different non-parent state exists, we need information about the nodes between each leaf state and the common parent.
                    listToPopulateExit.add(currentState);
                    listToPopulateExit.addAll(getAncestors(currentState, commonParent));

                    listToPopulateEnter.addAll(Lists.reverse(getAncestors(newState, commonParent)));
                    listToPopulateEnter.add(newState);
                } else {
                    // There is no common parent, thus we must reach root on both sides

                    // Build exit list from leaf to root
                    final List<State<S, T>> sourceStateAncestors = getAncestors(currentState);
                    listToPopulateExit.add(currentState);
                    listToPopulateExit.addAll(sourceStateAncestors);

                    // Build entry list, starting with root
                    listToPopulateEnter.addAll(Lists.reverse(newStateAncestors));
                    listToPopulateEnter.add(newState);
                }
            }
        }
    }

    /**
     * The boundary node is excluded. The loop stops either at the boundary or at the child just
     * below it.
     */
    private List<State<S, T>> getAncestors(final State<S, T> state, final Node ancestryLexicalBoundary) {
        Preconditions.checkNotNull(state);
        Preconditions.checkState(mStateMap.containsKey(state), String.format("State %s was never declared.", state));

        final List<State<S, T>> ancestors = Lists.newLinkedList();
        Node currentNode = mStateMap.get(state);

        // Add all ancestral nodes until we reach the node that represents the common boundary or it's immediate ancestor
        while (currentNode != ancestryLexicalBoundary && currentNode.getParent() != ancestryLexicalBoundary) {
            // Example with A > B > C and the root as boundary: C gives [B, A], and a top-level
            // state gives [].
            ancestors.add(currentNode.getParent().getState());
            currentNode = currentNode.getParent();
        }

        return ancestors;
    }

    /**
     * Both nodes are first lifted to the same depth, then climbed in lockstep until they are the
     * same node. If they meet only at the root, the root is returned.
     */
    private StateModel<S, T>.Node getCommonParent(final StateModel<S, T>.Node fromNode, final StateModel<S, T>.Node newNode) {
        int fromNodeDistanceToRoot = getLengthToRoot(fromNode);
        int toNodeDistanceToRoot = getLengthToRoot(newNode);

        StateModel<S, T>.Node workingFromNode = fromNode;
        StateModel<S, T>.Node workingToNode = newNode;

        // Rewind to same depth
        while (fromNodeDistanceToRoot > toNodeDistanceToRoot) {
            // Example: depths of 3 and 1 make the deeper node climb two steps.
            workingFromNode = workingFromNode.getParent();
            fromNodeDistanceToRoot--;
        }
        while (toNodeDistanceToRoot > fromNodeDistanceToRoot) {
            workingToNode = workingToNode.getParent();
            toNodeDistanceToRoot--;
        }

        // Start moving backwards, comparing object identity for parent nodes
        StateModel<S, T>.Node lastSeenParent = this.mRoot;
        while (workingFromNode != this.mRoot && workingToNode != this.mRoot) {
            if (workingFromNode == workingToNode) {
                lastSeenParent = workingFromNode;
                break;
            }
            workingFromNode = workingFromNode.getParent();
            workingToNode = workingToNode.getParent();
        }

        return lastSeenParent;
    }

    /**
     * Counts parent hops to the root, so a top-level state gives 1.
     */
    private int getLengthToRoot(final StateModel<S, T>.Node node) {
        int length = 0;
        StateModel<S, T>.Node nodeToMove = node;
        while (nodeToMove != this.mRoot) {
            nodeToMove = nodeToMove.getParent();
            length++;
        }

        return length;
    }

    /**
     * Declaring the same state twice throws IllegalStateException.
     */
    private void addState(final StateModel<S, T>.Node parentNode, final State<S, T> state) {
        Preconditions.checkNotNull(state);
        Preconditions.checkState(!mStateMap.containsKey(state), String.format("State %s was already declared.", state));

        // The node is recorded in the map before it is linked to its parent.
        final StateModel<S, T>.Node node = new Node(state, parentNode);
        mStateMap.put(state, node);
        parentNode.addChild(node);
    }

    private class Node {
        private final State<S, T> mState;
        private final StateModel<S, T>.Node mParent;
        private final List<StateModel<S, T>.Node> mChildren;

        public Node(final State<S, T> state, final StateModel<S, T>.Node parent) {
            this.mChildren = Lists.newLinkedList();
            this.mState = state;
            this.mParent = parent;
        }

        public State<S, T> getState() {
            return this.mState;
        }

        public StateModel<S, T>.Node getParent() {
            return this.mParent;
        }

        public void addChild(final StateModel<S, T>.Node child) {
            this.mChildren.add(child);
        }
    }
}
