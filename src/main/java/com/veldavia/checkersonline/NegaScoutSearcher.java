/*
 * Searches a checkers position with NegaScout, an alpha-beta search: search sets up per-search
 * state and calls negaScout, which recurses on the shared board by making and unmaking each move.
 * The first move, possibly moved to the front by pick from a hash-table or killer hint, is
 * searched with the full window. The other moves get a null window and are re-searched when they
 * land inside it. A fixed-size hash table survives between calls to search, while the killer array
 * is rebuilt per search; futility and razoring margins skip quiet moves near the leaves. The
 * inherited board, evaluater, generator and depth must be set before search.
 */
package com.veldavia.checkersonline;

import java.util.Collections;
import java.util.List;

public class NegaScoutSearcher extends Searcher
{    
    /**
     * Root window bounds that search hands unchanged to negaScout.
     */
    public float alpha;
    public float beta;

    /**
     * One entry per slot, indexed by the low bits of the board hash; the full key is compared on
     * lookup so colliding positions are told apart.
     */
    private HashItem[] hashTable;
    /**
     * Must stay a power of two because the index is hash & (MAX_HASH_ITEM - 1); with 1024 a hash
     * of 1025 lands in slot 1.
     */
    private int MAX_HASH_ITEM = 1024;

    private int posCount;
    /**
     * Killer moves indexed by remaining depth minus one, so sibling nodes at the same depth share
     * a hint.
     */
    private Move[] killers;

    private int KILLERS_COUNT = 10;

    /**
     * Added to the static evaluation; if even the raised score cannot beat the current best, a
     * quiet move is scored as the current best without searching it.
     */
    private int FUTILITY_MARGIN = 50;
    private int RAZORING_MARGIN = 300;

    public NegaScoutSearcher()
    {
        super();
        hashTable = new HashItem[MAX_HASH_ITEM];
    }

    @Override
    public Move search(byte activeColor)
    {
        if ((evaluater == null) || (generator == null))
            throw new Error();

        // init searcher options
        posCount = 0;
        // negaScout compares its depth with fSearchDepth to know when it is at the root and should
        // record fBestMove.
        fSearchDepth = depth;
        fBestMove = Types.getEmptyMove();
        overtime = false;
        // Sized by depth so every index newDepth from 0 to depth-1 fits whenever depth is above
        // zero.
        killers = new Move[depth];

        // attach board to evaluater
        evaluater.board = board;

        // start search
        float res = negaScout(depth, activeColor, alpha, beta);
        
        fBestMove.score = res;
        return fBestMove;
    }

    /**
     * Returns the score for activeColor, negated between plies so each side maximises; past the
     * horizon only capture positions are searched further, the rest get the static evaluation.
     */
    private float negaScout(byte depth, byte activeColor, float alpha, float beta)
    {
        List<Move> moves;
        Move tempBest;

        // simple draw
        if (board.isDraw())
            return evaluater.evaluate(activeColor) > 0 ? Types.MIN_SCORE : Types.MAX_SCORE;

        // generate moves
        float maxBest;
        moves = generator.generate(board, activeColor);

        // No legal moves means the side to move has lost, so the worst score is returned.
        if (moves.size() == 0)
            return Types.MIN_SCORE;

        tempBest = moves.get(0);
        boolean isCapture = Types.moveIsCapture(tempBest);

        // Below depth zero the search goes on only while the first generated move is a capture.
        if ((depth < 0) && (!isCapture))
            return evaluater.evaluate(activeColor);

        // enemy color
        byte enemyColor = (byte) ((activeColor == 1) ? 2 : 1);
        maxBest = alpha;

        // reduced depth
        byte newDepth = (byte) (depth - 1);

        // get hash move
        boolean hashUsed = false;
        long hash = board.hash;
        int hash_pos = (int)(hash & (MAX_HASH_ITEM - 1));
        HashItem hash_move = hashTable[hash_pos];
        // The stored move is promoted only if its score beats the current alpha; otherwise the
        // generator's order stands.
        if ((hash_move != null) && (hash_move.key == board.hash))
        {
            if (hash_move.score > maxBest)
            {
                pick(moves, hash_move.move, (byte) 0);
                hashUsed = true;
                tempBest = moves.get(0);
            }
        }
        else
        {
            // Without a hash hit, deep quiet nodes try the killer from this depth first; pick
            // ignores a null killer.
            if ((depth > 4) && (!isCapture))
                pick(moves, killers[newDepth], (byte) 0);
        }     

        // At the root the first move searched is the fallback answer if no later move beats it.
        if (depth == fSearchDepth)
            fBestMove = tempBest;

        // make first move
        board.makeMove(tempBest);
        ++ posCount;

        float res;

        // forward pruning
        if ((newDepth <= 2) && (!Types.moveIsCapture(tempBest)) && ((evaluater.evaluate(activeColor) + FUTILITY_MARGIN) <= maxBest))
        {
            // apply futility pruning
            res = maxBest;
        }
        else if ((newDepth <= 4) && (!Types.moveIsCapture(tempBest)) && ((evaluater.evaluate(activeColor) + RAZORING_MARGIN) <= maxBest))
        {
            // apply razoring pruning
            res = maxBest;
            --newDepth;
        }
        else
            res = -negaScout(newDepth, enemyColor, -(beta), -(maxBest));
        
        // unmake first move
        board.unmakeMove();

        // record move
        if (res > maxBest)
        {
            // put to hash table
            hash_move = hashTable[hash_pos];
            if (hash_move == null)
            {
                hash_move = new HashItem();
                hash_move.key = board.hash;
                hash_move.depth = depth;
                hash_move.score = res;
                hash_move.move = tempBest;
                hashTable[hash_pos] = hash_move;
            }
            else
            {
                // try to replace
                if (hash_move.depth <= depth)
                {
                    hash_move.key = board.hash;
                    hash_move.depth = depth;
                    hash_move.score = res;
                    hash_move.move = tempBest;
                }
                else
                {
                    // replace killer move
                    if ((!isCapture) && (depth > 0))
                    {
                        killers[newDepth] = tempBest;
                    }
                }
            }

            // update best result
            maxBest = res;
        }

        // put killer move to the second position
        if ((depth > 4) && (!isCapture))
            if ((hashUsed) && (maxBest < beta))
                pick(moves, killers[newDepth], (byte) 1);

        // start others moves
        for (byte i = 1; (i < moves.size()) && (maxBest < beta) && (!overtime); ++ i)        
        {
            // get move
            Move move = moves.get(i);

            float score;         // final score

            // make move
            board.makeMove(move);
            ++ posCount;

            // use forward pruning like in first 
            if ((newDepth <= 2) && (!Types.moveIsCapture(move)) && ((evaluater.evaluate(activeColor) + FUTILITY_MARGIN) <= maxBest))
            {
                // apply futility pruning
                score = maxBest;
            }
            else if ((newDepth <= 4) && (!Types.moveIsCapture(move)) && ((evaluater.evaluate(activeColor) + RAZORING_MARGIN) <= maxBest))
            {
                // apply razoring pruning
                score = maxBest;
                newDepth -= 1;
            }
            else
                score = -negaScout(newDepth, enemyColor, -(maxBest + 1), -maxBest);

            // A score strictly inside the window needs a full-window re-search, with the
            // null-window score as the new lower bound.
            if ((score > maxBest) && (score < beta))
                score = -negaScout(newDepth, enemyColor, -beta, -score);             

            // unmake move
            board.unmakeMove();

            // update result
            if (score > maxBest)
            {
                // save move
                tempBest = move;

                if (depth == fSearchDepth)
                    fBestMove = move;
                else
                {
                    // replace killer move
                    if ((!isCapture) && (depth > 0))
                    {
                        killers[newDepth] = move;
                    }                                 
                }

                // put to hash table
                hash_move = hashTable[hash_pos];
                if (hash_move == null)
                {
                    hash_move = new HashItem();
                    hash_move.key = board.hash;
                    hash_move.depth = depth;
                    hash_move.score = score;
                    hash_move.move = tempBest;
                    hashTable[hash_pos] = hash_move;
                }
                else
                {
                    // try to replace
                    if (hash_move.depth <= depth)
                    {
                        hash_move.key = board.hash;
                        hash_move.depth = depth;
                        hash_move.score = score;
                        hash_move.move = tempBest;
                    }
                }

                // update best result
                maxBest = score;
            }
        }

        // If no move beat alpha, alpha itself comes back unchanged.
        return maxBest;
    }

    /**
     * Swaps the move in moves that matches m (same source, target and jumped fields) into
     * position index.
     */
    private void pick(List<Move> moves, Move m, byte index)
    {
        int len = moves.size();
        // Needs at least one move after index; index 1 needs three or more moves. Moves before
        // index are never touched.
        if (m == null || len <= (index + 1))
            return;

        // pick item
        for (int i = index; i < len; ++i)
        {
            Move move = moves.get(i);
            if (move.src != m.src || move.dst != m.dst)
                continue;
            // check jumped fields
            if ((move.fields == null || move.fields.isEmpty()) && (m.fields == null || m.fields.isEmpty()))
            {
                Collections.swap(moves, index, i);
                break;
            }

            // Only one of the two moves lists jumped fields here, so they cannot match.
            if (move.fields == null || m.fields == null)
                continue;

            // check fields
            if (move.fields.size() != m.fields.size())
                continue;

            boolean not_equal = false;
            // Jumped fields must match in the same order, compared by byte value.
            for (int k = 0; k < move.fields.size(); ++ k)
                if (move.fields.get(k).byteValue() != m.fields.get(k).byteValue())
                {
                    not_equal = true;
                    break;
                }

            if (!not_equal)
            {
                Collections.swap(moves, index, i);
                break;
            }
        }
    }
}
