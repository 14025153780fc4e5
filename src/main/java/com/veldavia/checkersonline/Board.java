package com.veldavia.checkersonline;

import java.util.ArrayList;
import java.util.List;

/**
 * Board cells live in square arrays of side fBoardSize + 5 with a two-cell border, so the playable
 * cells run from index 2 to fBoardSize + 2. The low two bits hold the color (1 white, 2 black),
 * and bits 0x3c hold the piece kind.
 */
public class Board {
    protected final int CHECKER_VALUE = 100;
    protected final int QUEEN_VALUE = 300;
    private boolean internationalBoard = false;
    private byte fBoardSize;
    private List<Field> fBlackFigures;
    private List<Field> fWhiteFigures;
    private CheckersPosition fPosition;
    private CheckersPosition fFiguresPosition;
    private int currentMove = 0;
    private List<Move> movesList;
    private int countMoves = 0;
    private int[] kindWhitePieces = new int[9];
    private int[] kindBlackPieces = new int[9];
    public long hash;
    /**
     * One hash is stored per makeMove. More than 1000 moves without a reset of countHashes
     * overruns this array.
     */
    private long[] hashes = new long[1000];    //uzywane do wykrywania remisu przez powtorzenie
    private int countHashes = 0;

    private float[] evals = new float[1000];    //oceny aktualnie analizowanej wariacji + biezaca pozycja

    private int countEvals = 0;

    private int queenValue = QUEEN_VALUE;
    private int checkerValue = CHECKER_VALUE;

    private void clearFiguresPosition() {
        for (byte i = 0; i < (fBoardSize + 5); i++) {
            for (byte j = 0; j < (fBoardSize + 5); j++) {

                fFiguresPosition.elements[i][j] = 0;
            }
        }
    }

    /**
     * Rebuilds both piece lists from fPosition. Queens are inserted at the front of their list, so
     * list indices are final only after the whole scan. That is why fFiguresPosition (list index +
     * 1 per cell) is filled in a second pass.
     */
    private void fillFigures() //tworzy liste bierek bialych i czarnych (zarowno damy jak i pionki)
    {
        fWhiteFigures = new ArrayList<>();
        fBlackFigures = new ArrayList<>();

        byte i, j;

        clearFiguresPosition();

        for (i = 2; i <= (fBoardSize + 2); i++) {
            for (j = 2; j <= (fBoardSize + 2); j++) {
                if ((fPosition.elements[i][j]) != 0) {
                    Field pieceInfo = new Field();
                    pieceInfo.x = j;
                    pieceInfo.y = i;
                    pieceInfo.figure = (byte) (fPosition.elements[i][j] & 0x3c);        //rodzaj figury (kolor nas nie interesuje)
                    pieceInfo.enable = true;
                    pieceInfo.numInList = 0;
                    if ((fPosition.elements[i][j] & 1) == 1) {
                        if ((fPosition.elements[i][j] & 8) == 8)//damka bialych
                            fWhiteFigures.add(0, pieceInfo);  // zeby damy byly na poczatku listy
                        else
                            fWhiteFigures.add(pieceInfo);//pion bialych
                    } else {
                        if ((fPosition.elements[i][j] & 8) == 8)//damka czarnych
                            fBlackFigures.add(0, pieceInfo);// zeby damy byly na poczatku listy
                        else
                            fBlackFigures.add(pieceInfo);//pion czarnych
                    }
                }
            }
        }

        for (i = 0; i < fWhiteFigures.size(); i++) {
            Field pieceInfo = fWhiteFigures.get(i);
            fFiguresPosition.elements[pieceInfo.y][pieceInfo.x] = (byte) (i + 1);        //numer figury na liscie +1 (0 oznacza puste pole)
        }

        for (i = 0; i < fBlackFigures.size(); i++) {
            Field pieceInfo = fBlackFigures.get(i);
            fFiguresPosition.elements[pieceInfo.y][pieceInfo.x] = (byte) (i + 1);        //numer figury na liscie +1 (0 oznacza puste pole)
        }
    }

    private void init() {
        // fBoardSize is the side length minus one: 7 for 8x8 and 9 for 10x10.
        fBoardSize = (byte) (internationalBoard ? 9 : 7);

        fWhiteFigures = null;
        fBlackFigures = null;

        // Maps the kind bits (4 or 8) to a hash piece slot from 0 to 3. Every other index stays 0.
        kindWhitePieces[4] = 1;//QUEEN_WHITE:=1;
        kindWhitePieces[8] = 3;//CHECKER_WHITE:=3;
        kindBlackPieces[4] = 0;//QUEEN_BLACK:=0;
        kindBlackPieces[8] = 2;//CHECKER_BLACK:=2;

        fFiguresPosition = new CheckersPosition(internationalBoard);
        fPosition = new CheckersPosition(internationalBoard);

        // This must run after both CheckersPosition objects exist, because setPosition writes into
        // them and rebuilds the lists.
        setPosition(internationalBoard ? Types.INIT_INTER_CHECKERS_POSITION : Types.INIT_CHECKERS_POSITION);
    }

    /**
     * podstwowy konstruktor
     */
    public Board() {
        init();
    }

    /**
     * konstruktor z wyborem rodzaju planszy
     *
     * @param aIntBoard czy plansza ma być międzynarodowa (10x10)
     */
    public Board(boolean aIntBoard) {
        internationalBoard = aIntBoard;
        init();
    }

    /**
     * zwraca listę pionów białych
     *
     * @return Lista pionów białych
     */
    public ArrayList<Field> getWhiteFigures() {
        // fillFigures always builds these lists as ArrayList, so the cast holds. The caller gets
        // the live list.
        return (ArrayList<Field>) fWhiteFigures;
    }

    /**
     * zwraca listę pionów czarnych
     *
     * @return Lista pionów czarnych
     */
    public ArrayList<Field> getBlackFigures() {
        return (ArrayList<Field>) fBlackFigures;
    }

    /**
     * zwraca rozmiar planszy
     *
     * @return rozmiar planszy
     */
    public byte getBoardSize() {
        return fBoardSize;
    }

    /**
     * zwraca pozycje na planszy
     *
     * @return Tablica z pozycjami pionów
     */

    public int[][] getPosition() {
        // Only the outer array is copied. The rows are the board's own, so writing to them changes
        // the board.
        return fPosition.elements.clone();
    }

    /**
     * Ustawia pozycje na planszy
     *
     * @param APosition Tablica z pozycjami pionów
     */

    public void setPosition(int[][] APosition) {
        byte i, j;
        for (i = 0; i < (fBoardSize + 5); i++) {
            for (j = 0; j < (fBoardSize + 5); j++) {
                fPosition.elements[i][j] = APosition[i][j];
            }
        }
        movesList = new ArrayList<>();
        currentMove = 0;
        countMoves = 0;
        countHashes = 0;
        countEvals = 0;
        fillFigures();
        hash = Hash.getPositionKeyWithoutColor(this);
    }

    /**
     * Ustawia pozycje na planszy i zapisuje
     *
     * @param APosition Tablica z pozycjami pionów
     * @param color     odpowiedzialna za kolor ktory nastepny wykona ruch
     */
    public void setPosition(int[][] APosition, int color) {
        // Unlike the other overload, this keeps countMoves, countHashes and countEvals, and its
        // hash includes the side to move.
        byte i, j;
        for (i = 0; i < (fBoardSize + 5); i++) {
            for (j = 0; j < (fBoardSize + 5); j++) {
                fPosition.elements[i][j] = APosition[i][j];
            }
        }

        movesList = new ArrayList<>();
        currentMove = 0;

        fillFigures();
        hash = Hash.getPositionKey(this, color);
    }

    /**
     * wykonuje ruch na planszy
     *
     * @param move ruch do wykonania
     */
    public void makeMove(Move move) {
        int oldPiece;
        byte oldY, oldX, newX, newY;
        // src and dst count squares row by row, with fBoardSize + 1 squares per row. On 8x8, src
        // 10 gives x = 10 % 8 + 2 = 4 and y = 10 / 8 + 2 = 3.
        oldX = (byte) ((move.src % (fBoardSize + 1)) + 2);
        oldY = (byte) ((move.src / (fBoardSize + 1)) + 2);
        newX = (byte) ((move.dst % (fBoardSize + 1)) + 2);
        newY = (byte) ((move.dst / (fBoardSize + 1)) + 2);

        // The color is read before the source cell is cleared.
        int color = fPosition.elements[oldY][oldX] & 1;

        //wykonuje ruch na tab "position"
        oldPiece = fPosition.elements[oldY][oldX];
        fPosition.elements[oldY][oldX] = 0;
        fPosition.elements[newY][newX] = oldPiece;

        //jesli jest promocja to przerobic...
        if (move.transformation) {
            // Keeps only the two color bits before the promoted kind is added.
            fPosition.elements[newY][newX] &= 0x03;//usuwa rodzaj starej bierki
            fPosition.elements[newY][newX] |= move.finalFigure;//dodaje rodzaj nowej bierki , poniewaz stara bierka promowana! :D
        }

        int kindFigure; // QCHECKER_WHITE,QCHECKER_BLACK,QUEEN_WHITE,QUEEN_BLACK
        if (color == 1)
            kindFigure = kindWhitePieces[(oldPiece & 0x3c)];
        else
            kindFigure = kindBlackPieces[(oldPiece & 0x3c)];
        // A promoted piece lands under the key of its new kind.
        int newKindFigure = ((color == 1) ? kindWhitePieces : kindBlackPieces)[fPosition.elements[newY][newX] & 0x3c];

        long oldPositionKey = Hash.squareKey(kindFigure, fBoardSize, oldX, oldY);
        long newPositionKey = Hash.squareKey(newKindFigure, fBoardSize, newX, newY);
        // XOR is its own inverse, so unmakeMove restores the hash by applying the same keys.
        hash = hash ^ oldPositionKey ^ newPositionKey;

        // A capture sequence can end on its start square. Copying and then clearing would then
        // erase the piece's index.
        if ((newX != oldX) || (newY != oldY)) {//wykonuje ruch na "polozeniu figur"
            fFiguresPosition.elements[newY][newX] = fFiguresPosition.elements[oldY][oldX];
            fFiguresPosition.elements[oldY][oldX] = 0;
        }

        //wykonuje ruch na liscie figur
        List<Field> basisFigures, enemyFigures;
        // This is read after the move, so it gives the mover's color; promotion keeps bit 0.
        if ((fPosition.elements[newY][newX] & 1) == 1) {
            basisFigures = fWhiteFigures;
            enemyFigures = fBlackFigures;
        } else {
            basisFigures = fBlackFigures;
            enemyFigures = fWhiteFigures;
        }

        //usuniecie zbitych pionow/////////////////////////////////////
        byte i;
        if (move.captured != null)
            if (move.captured.size() > 0)
                for (i = 0; i < move.captured.size(); i++) {
                    Field capturedPiece = move.captured.get(i);
                    // Captured pieces stay in the enemy list and are only disabled. This keeps the
                    // indices stored in fFiguresPosition valid for the other pieces.
                    Field piece = enemyFigures.get(fFiguresPosition.elements[capturedPiece.y][capturedPiece.x] - 1);
                    piece.enable = false;
                    // The index is saved in the Move's own Field for unmakeMove, so the same Move
                    // object must be passed back.
                    capturedPiece.numInList = (byte) (fFiguresPosition.elements[capturedPiece.y][capturedPiece.x] - 1);    //zapamietuje numer na liscie do cofniecia ruchu
                    fFiguresPosition.elements[capturedPiece.y][capturedPiece.x] = 0;
                    hash ^= Hash.squareKey(((color == 1) ? kindBlackPieces : kindWhitePieces)[fPosition.elements[capturedPiece.y][capturedPiece.x] & 0x3c],
                            fBoardSize, capturedPiece.x, capturedPiece.y);
                    fPosition.elements[capturedPiece.y][capturedPiece.x] = 0;
                }
        hashes[countHashes++] = hash;

        // This must follow the fFiguresPosition update, which has carried the mover's index to the
        // destination.
        Field piece = basisFigures.get((fFiguresPosition.elements[newY][newX] - 1));
        piece.x = newX;
        piece.y = newY;

        if (move.transformation) {
            piece.figure = move.finalFigure;
        }
        movesList.add(move);
    }

    /**
     * cofa ruch na planszy
     *
     * @param move ruch do cofnięcia
     */
    public void unmakeMove(Move move) {
        byte oldX, oldY, newX, newY;
        oldX = (byte) ((move.src % (fBoardSize + 1)) + 2);
        oldY = (byte) ((move.src / (fBoardSize + 1)) + 2);
        newX = (byte) ((move.dst % (fBoardSize + 1)) + 2);
        newY = (byte) ((move.dst / (fBoardSize + 1)) + 2);

        int color = fPosition.elements[newY][newX] & 1, oldPiece;

        //wykonuje ruch na tab "position"
        oldPiece = fPosition.elements[newY][newX];
        fPosition.elements[newY][newX] = 0;

        if (move.transformation) {
            // Restores the kind before promotion while keeping the color bits.
            fPosition.elements[oldY][oldX] = (byte) ((oldPiece & 0x03) | move.initFigure);
        } else {
            fPosition.elements[oldY][oldX] = oldPiece;
        }

        int kindFigure; // QCHECKER_WHITE,QCHECKER_BLACK,QUEEN_WHITE,QUEEN_BLACK

        if (color == 1)
            kindFigure = kindWhitePieces[fPosition.elements[oldY][oldX] & 0x3c];
        else
            kindFigure = kindBlackPieces[fPosition.elements[oldY][oldX] & 0x3c];
        int newKindFigure = ((color == 1) ? kindWhitePieces : kindBlackPieces)[oldPiece & 0x3c];

        long oldPositionKey = Hash.squareKey(kindFigure, fBoardSize, oldX, oldY);
        long newPositionKey = Hash.squareKey(newKindFigure, fBoardSize, newX, newY);
        hash = hash ^ newPositionKey ^ oldPositionKey;
        // Drops the hash that makeMove recorded for this move.
        countHashes--;

        if ((newX != oldX) || (newY != oldY)) {//wykonuje ruch na "polozeniu figur"
            fFiguresPosition.elements[oldY][oldX] = fFiguresPosition.elements[newY][newX];
            fFiguresPosition.elements[newY][newX] = 0;
        }

        //wykonuje ruch na liscie figur
        List<Field> basisFigures, enemyFigures;
        if (color == 1) {
            basisFigures = fWhiteFigures;
            enemyFigures = fBlackFigures;
        } else {
            basisFigures = fBlackFigures;
            enemyFigures = fWhiteFigures;
        }

        //przywrocenie zbitych pionow
        byte i;
        if (move.captured != null)
            if (move.captured.size() > 0)
                for (i = 0; i < move.captured.size(); i++) {
                    Field capturedPiece = move.captured.get(i);
                    Field piece = enemyFigures.get(capturedPiece.numInList);
                    piece.enable = true;
                    fFiguresPosition.elements[capturedPiece.y][capturedPiece.x] = capturedPiece.numInList + 1;
                    // The captured piece gets the opposite color: 2 when the mover is white, 1
                    // otherwise.
                    fPosition.elements[capturedPiece.y][capturedPiece.x] = (piece.figure & 0xfc) + (color == 1 ? 2 : 1);
                    hash ^= Hash.squareKey(((color == 1) ? kindBlackPieces : kindWhitePieces)[piece.figure & 0x3c],
                            fBoardSize, capturedPiece.x, capturedPiece.y);
                }

        Field piece = basisFigures.get(fFiguresPosition.elements[oldY][oldX] - 1);
        piece.x = oldX;
        piece.y = oldY;

        if (move.transformation) {
            piece.figure = move.initFigure;
        }
    }

    /**
     * cofa ostatni ruch na planszy i usuwa go z listy ruchów
     */
    public void unmakeMove() {
        // With no moves made, this does nothing.
        int lastID = movesList.size() - 1;
        if (lastID >= 0) {
            unmakeMove(movesList.get(lastID));
            movesList.remove(lastID);
        }
    }

    /**
     * zwraca ostatni ruch na planszy
     *
     * @return ostatni ruch
     */
    public Move getLastMove() {
        // With no moves made, this returns the empty move from Types.
        Move result = Types.getEmptyMove();
        if (movesList.size() > 0) {
            int lastID = movesList.size() - 1;
            result = movesList.get(lastID);
        }
        return result;
    }

    /**
     * With no moves made, this returns an empty string.
     */
    public String getMovesAsString() // zwraca poszczegolne ruchy oddzielone spacjami
    {
        String s = "";
        if (movesList.size() > 0) {
            for (int i = 0; i < movesList.size(); i++) {
                Move move = movesList.get(i);
                s += (i > 0 ? " " : "") + Types.moveToStr(move, fBoardSize);
            }
        }
        return s;
    }

    public List<Move> getMoves() {
        return movesList;
    }

    public int getCountMoves() {
        return movesList.size();
    }

    public boolean isDraw() {
        // This needs nine stored hashes. The current hash is compared with those 4 and 8 plies
        // back, after each side has made two moves. Equal hashes mean a third occurrence.
        if (countHashes >= 9) {
            boolean result = (hashes[countHashes - 1] == hashes[countHashes - 1 - 4])
                    && (hashes[countHashes - 1] == hashes[countHashes - 1 - 8]);   //jesli bedzie trzykrotne powtorzenie to konczy z remisem
            return result;
        }
        return false;
    }

    public float evaluate(int color) {
        // Scores are stored for color 1 and negated for any other color. At least one evaluation
        // must be stored, or the index is -1.
        return ((color == 1) ? 1 : -1) * evals[countEvals - 1];
    }


}
