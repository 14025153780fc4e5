/*
 * Runs a checkers game inside an Android View. It draws the board from bitmap skins, turns taps
 * into moves, animates moves, keeps the move record and passes turns to players, listeners, clocks
 * and the network client. fBoard holds the shown position, and the Generator supplies the legal
 * moves that each tap, replay token and game-end check is matched against. A move goes from
 * makeMove either to animationMove and its timer ticks or straight to simpleMove, which applies
 * it, updates the text, checks for game end and passes the turn through playerSearch. A square is
 * numbered y*(getBoardSize()+1) + x, while the position array has a two-cell border, so array
 * indexes are coordinates plus 2.
 */
package com.veldavia.checkersonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckersGraphBoard extends View {

    /**
     * Must be set before play or replay. userTapped and setMovesFromString skip their work when it
     * is null, but selectLegalMoves, simpleMove, getMovesInPosition and the notation switch call
     * it directly.
     */
    public Generator generator;
    /**
     * Move record of the game. In live and engine modes makeMove appends to it; in History it is
     * the replay list that currentGameMove indexes.
     */
    private List<Move> gameMoves;
    private OnMoveListener moveListener;
    /**
     * Decides whose taps count in userTapped, whether makeMove records and sends moves, and
     * whether simpleMove checks for game end. A finishing gameOver sets it to History.
     */
    public BoardMode mode;
    public Player player1;
    public Player player2;
    private TextView gameTextView;
    /**
     * When true, makeMove slides the checker across the board before the move is applied; when
     * false, the move is applied at once.
     */
    public boolean animation;
    /**
     * Only switches drawing of the dots on or off; selectLegalMoves still collects them into
     * legalMovesFields when it is false.
     */
    public boolean legalMoves;
    /**
     * When true, selectMove highlights the source and destination of each applied move. It shares
     * its name with the lastMove() replay method.
     */
    public boolean lastMove;
    /**
     * Side to move. simpleMove, unmakeMove and setMovesFromString flip or set it, and makeMove
     * treats any value other than 1 as black.
     */
    public int currentColor;
    private OnUserMoveListener userMoveListener;
    private OnGameOverListener gameOverListener;
    /**
     * Paint colors given as ARGB ints whose alpha is below full, so the field stays visible under
     * the selection squares and the legal-move dots.
     */
    private final int SELECTION_COLOR = 0xBB00FF00;
    private final int LEGAL_MOVES_COLOR = 0xDDFFFF00;
    public ChessClock whiteClock;
    public ChessClock blackClock;
    /**
     * Timer period in milliseconds; animationStep is the number of pixels moved on each axis per
     * tick. A leg spanning two 100 px fields therefore takes 20 ticks, about 200 ms.
     */
    private int animationSpeed = 10;
    /**
     * Top-left pixel of the sliding checker. animationMove sets it on the source field and each
     * timer tick moves it.
     */
    private int animationCheckerLeft = 0;
    private int animationCheckerTop = 0;
    private int animationStep = 10;
    private Timer animationTimer;
    private AnimationTimerTask animationTimerTask;
    private Handler animationHandler;
    /**
     * Index into currentMove.fields of the capture leg being animated; a tick that reaches the end
     * of the leg advances it.
     */
    private int currentField;
    /**
     * True while the animation timer runs. Taps and rotate() are ignored then, and draw() paints
     * the moving checker.
     */
    private boolean isAnimation;
    private boolean isRotation = false;
    /**
     * Move being animated, read by the timer task and drawAnimationChecker; simpleMove resets it
     * to the empty move once the move is applied.
     */
    private Move currentMove;
    private long[] whiteKeys = new long[255];
    private long[] blackKeys = new long[255];
    private int whiteRepeatCount = 0;
    private int blackRepeatCount = 0;
    /**
     * Server game id. A null or empty id keeps makeMove from sending moves; gameOver sends results
     * with it.
     */
    private String gameId;
    /**
     * Board coordinates of highlighted fields. While a capture is being entered by taps, the first
     * entry is the origin and the rest are the landings tapped so far, in order; userTapped and
     * selectLegalMoves rely on that order.
     */
    private ArrayList<SelectFieldCoord> selectFields;
    private ArrayList<SelectFieldCoord> legalMovesFields;
    /**
     * Screen coordinates, already mirrored when rotated, of pieces that drawFigures paints as a
     * bare field. This hides the source checker while its copy slides.
     */
    private ArrayList<FieldCoord> hiddenFigures;
    /**
     * Side of one field in pixels. draw, animationMove and each timer tick recompute it from the
     * view width.
     */
    private int fieldSize;
    /**
     * Canvas of the current onDraw call. The draw helpers read it from here, so they only work
     * during drawing.
     */
    private Canvas canvas;
    private Board fBoard;
    /**
     * Number of gameMoves entries applied to fBoard during replay. In live play makeMove and
     * unmakeMove keep it equal to the record length.
     */
    private int currentGameMove = 0;
    private boolean internationalBoard = false;
    private Bitmap currentFieldsSkin;
    private Bitmap currentFiguresSkin;
    /**
     * Pixel side of one skin tile, taken from the default field skin, which holds two tiles side
     * by side. The figures skin is cut with the same size into four columns.
     */
    private int fSkinSizeField;
    private GameResult gameResult;
    private String[] abbr;

    /**
     * Constructor used for layout inflation; it starts with a standard, non-international board.
     */
    public CheckersGraphBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    /**
     * Lets code choose the international board when the view is created.
     */
    public CheckersGraphBoard(Context context, AttributeSet attrs, boolean intBoard) {
        super(context, attrs);
        init(intBoard);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_DOWN && isAnimation==false) {
            userTapped(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Keeps the canvas for the draw helpers, which read it from the field rather than from a
        // parameter.
        this.canvas = canvas;
        draw();
    }

    /**
     * Replaces only the shown position; the move record, side to move and marks stay as they are.
     */
    public void setPosition(int[][] pos) {
        fBoard.setPosition(pos);
        invalidate();
    }

    public void setAbbr(String[] p_abbr) {
        abbr = p_abbr;
    }

    public String getMovesAsString() {
        return fBoard.getMovesAsString();
    }

    /**
     * Replays a space-separated move list on a scratch Board and keeps, for each token, the
     * matching generated move, so the record holds the generator's full moves. Parsing stops at
     * the first token that fails to convert. A token with no match is skipped, yet the side to
     * move still flips. The view then enters History at the start position. It returns false only
     * when generator is null or the split yields no parts.
     */
    public boolean setMovesFromString(String movesStr, int color) {
        String[] parts = movesStr.split(" ");
        if(parts.length > 0 && generator!=null) {
            gameMoves = new LinkedList<Move>();
            mode = BoardMode.History;
            currentColor = color;
            // Scratch board used only for matching; firstMove rebuilds the shown board afterwards.
            Board b = new Board(internationalBoard);
            byte boardSize = b.getBoardSize();
            for (int i = 0; i < parts.length; i++) {
                Move m;
                try {
                    m = Types.strToMove(parts[i], boardSize);
                }
                catch(Exception ex) {
                    break;
                }
                // Legal moves are generated in the position reached by the tokens matched so far,
                // for the side to move.
                List<Move> moves = generator.generate(b, color);
                for(int mi=0; mi<moves.size();mi++) {
                    Move genMove = moves.get(mi);
                    if(m.src==genMove.src) {
                        boolean isError = false;
                        // A token that lists fields is compared field by field, in order, with the
                        // generated path. A plain token is compared by destination only.
                        if(m.fields!=null && m.fields.size()>0) {
                            if(genMove.fields!=null && genMove.fields.size()>0) {
                                for(int fi=0; fi<m.fields.size();fi++) {
                                    if(m.fields.get(fi).byteValue()!=genMove.fields.get(fi).byteValue()) {
                                        isError = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                isError = true;
                            }
                        }
                        else {
                            if(m.dst!=genMove.dst) {
                                isError = true;
                            }
                        }

                        // The first generated move that fits is applied and stored, and the search
                        // for this token ends there.
                        if(!isError) {
                            b.makeMove(genMove);
                            gameMoves.add(genMove);
                            break;
                        }
                    }
                }

                // 1 is white, 2 is black
                if(color==1) {
                    color = 2;
                }
                else {
                    color = 1;
                }
            }
            // Rewinds the display to move zero, so a loaded game is stepped through with nextMove
            // or lastMove.
            firstMove();
            invalidate();

            setGameTextFromMoves(gameMoves);
            return true;
        }

        // Without a generator the record stays unchanged and its text is simply shown again.
        setGameTextFromMoves(gameMoves);
        return false;
    }

    /**
     * Attaching the view fills it at once, from the record in History or from the board otherwise.
     */
    public void setGameTextView(TextView tv) {
        gameTextView = tv;
        setGameText();
    }

    public TextView getGameTextView() {
        return gameTextView;
    }

    /**
     * Rewinds the replay by building a fresh Board at the start position rather than by unmaking
     * moves. gameMoves is kept, so nextMove can step forward again.
     */
    public void firstMove() {
        currentMove = Types.getEmptyMove();
        currentField = 0;
        currentGameMove = 0;
        clearSelectFields();
        clearHiddenFigures();
        clearLegalMovesFields();
        fBoard = new Board(internationalBoard);
        fBoard.setPosition(internationalBoard ? Types.INIT_INTER_CHECKERS_POSITION : Types.INIT_CHECKERS_POSITION);
        invalidate();
    }

    /**
     * Steps forward one move at a time, so fBoard records each move and prevMove can undo them one
     * by one.
     */
    public void lastMove() {
        if(gameMoves!=null) {
            while(currentGameMove<gameMoves.size()) {
                nextMove();
            }
            invalidate();
        }
    }

    /**
     * Applies the move at the replay index and then advances the index. With the index at 3, it
     * plays gameMoves.get(3) and leaves the index at 4.
     */
    public void nextMove() {
        if(gameMoves!=null && currentGameMove<gameMoves.size()) {
            fBoard.makeMove(gameMoves.get(currentGameMove++));
            invalidate();
        }
    }

    /**
     * Undoes only moves applied through the replay index, so it never goes back past move zero.
     */
    public void prevMove() {
        if(gameMoves!=null && gameMoves.size()>0 && currentGameMove>0 && currentGameMove<=gameMoves.size()) {
            fBoard.unmakeMove();
            currentGameMove--;
            invalidate();
        }
    }

    public int getCountMoves() {
        return fBoard.getCountMoves();
    }

    /**
     * Ignored during animation, because the sliding checker's start pixel and step directions were
     * computed for the current orientation.
     */
    public void rotate() {
        if(isAnimation==false) {
            isRotation = !isRotation;
            invalidate();
        }
    }

    public boolean getRotate() {
        return isRotation;
    }

    /**
     * Unlike rotate(), this applies even while a move is animating.
     */
    public void setRotate(boolean rot) {
        isRotation = rot;
        invalidate();
    }

    /**
     * Prepares a new game: clears the result, record, replay index, repetition counts and all
     * marks, then loads the start position. It leaves mode, currentColor and the clocks unchanged.
     */
    public void reset() {
        gameResult = GameResult.None;
        gameMoves = new LinkedList<Move>();
        currentMove = Types.getEmptyMove();
        currentField = 0;
        currentGameMove = 0;
        whiteRepeatCount = 0;
        blackRepeatCount = 0;
        clearSelectFields();
        clearHiddenFigures();
        clearLegalMovesFields();
        fBoard = new Board(internationalBoard);
        fBoard.setPosition(internationalBoard ? Types.INIT_INTER_CHECKERS_POSITION : Types.INIT_CHECKERS_POSITION);
    }

    /**
     * In History the text follows the loaded record; otherwise it follows fBoard's own move list.
     */
    private void setGameText() {
        getMovesAsString();
        if(mode == BoardMode.History) {
            setGameTextFromMoves(gameMoves);
        }
        else {
            setGameTextFromMoves(fBoard.getMoves());
        }
    }

    private void setGameTextFromText(String movesStr) {
        if(gameTextView!=null && movesStr.length()>0) {
            String[] parts = movesStr.split(" ");
            int moveNumber = 1;
            String text = "";
            for (int i = 0; i < parts.length; i++) {
                if(i%2==0) {
                    if(i!=0) {
                        text += " ";
                    }
                    text += Integer.toString(moveNumber) + ". ";
                }
                else {
                    moveNumber++;
                }
                if(parts[i].equals("o-o")==true || parts[i].equals("o-o-o")==true) {
                    text+=parts[i] + " ";
                }
                else if (parts[i].length()>=4){
                    String m = parts[i].substring(2);
                    text += m + " ";
                }
            }
            gameTextView.setText(text);
        }
    }

    /**
     * Numbers full moves as "1. a b  2. c d". Each white move is preceded by its number, each
     * black move by one space and then the number is bumped, and pairs are separated by two
     * spaces. The international board always uses international notation; otherwise
     * generator.notationType picks the notation. A null or empty list leaves the old text in
     * place.
     */
    private void setGameTextFromMoves(List<Move> gMoves) {
        if(gameTextView!=null && gMoves!=null && gMoves.size()>0) {
            String text = "";
            int moveCount = 0;
            int moveNumber = 1;
            for (int i = 0; i < gMoves.size(); i++) {
                if(moveCount%2==0) {
                    if(moveCount!=0) {
                        text += "  ";
                    }
                    text += Integer.toString(moveNumber) + ". ";
                }
                else {
                    text += " ";
                    moveNumber++;
                }
                Move move = gMoves.get(i);
                if(internationalBoard==true) {
                    text += Types.moveToStrInternational(move);
                }
                else {
                    switch (generator.notationType) {
                        case Russian:
                            text += Types.moveToStrRussian(move);
                        break;
                        case Brazilian:
                            text += Types.moveToStrBrazilian(move);
                            break;
                        case Checkers:
                            text += Types.moveToStrCheckers(move);
                            break;
                        default:
                            text += Types.moveToStr(move,fBoard.getBoardSize());
                            break;
                    }
                }
                moveCount++;
            }
            gameTextView.setText(text);
        }
    }

    /**
     * Makes the view a square with the given pixel side. getLayoutParams must already be non-null,
     * which holds once the view sits in a layout.
     */
    public void setSize(int size) {
        ViewGroup.LayoutParams params;
        params = getLayoutParams();
        params.width = size;
        params.height = size;
        setLayoutParams(params);
    }

    public void setOnMoveListener(OnMoveListener listener)
    {
        moveListener = listener;
    }

    public void setOnUserMoveListener(OnUserMoveListener listener)
    {
        userMoveListener = listener;
    }

    public void setOnGameOverListener(OnGameOverListener listener)
    {
        gameOverListener = listener;
    }

    /**
     * Takes back one ply. In a human-versus-engine mode where player1's color is to move,
     * player1's search is stopped first. The board move is then undone, the marks are cleared and
     * the other side is to move.
     */
    public void unmakeMove() {
        if((mode==BoardMode.HumanVsComp || mode==BoardMode.CompVsHuman) && currentColor==player1.color) {
            player1.stopSearch();
        }
        fBoard.unmakeMove();
        // The record follows the board back, also dropping a move whose animation this cancels.
        while(mode!=BoardMode.History && mode!=BoardMode.Translation && gameMoves.size()>fBoard.getCountMoves()) {
            gameMoves.remove(gameMoves.size()-1);
            currentGameMove--;
        }
        clearSelectFields();
        clearLegalMovesFields();
        clearHiddenFigures();
        currentMove = Types.getEmptyMove();
        currentField = 0;
        // The side flips once per call, matching the single unmakeMove on the board.
        if(currentColor==1) {
            currentColor = 2;
        }
        else {
            currentColor = 1;
        }
        invalidate();
    }

    /**
     * Entry point for every move, whether from a tap, a player search or the network. It clears
     * the previous marks, and only outside History and Translation is the move recorded and
     * possibly sent.
     */
    public void makeMove(Move move) {
        clearSelectFields();
        clearLegalMovesFields();
        clearHiddenFigures();
        int color = (currentColor==1) ? 1 : 2;
        // The move is recorded and sent before it is applied, because a game-ending simpleMove
        // switches the mode to History and the clocks switch only once gameMoves holds two moves.
        if(mode!=BoardMode.History && mode!=BoardMode.Translation) {
            gameMoves.add(move);
            currentGameMove++;
            // A move is sent only when a game id is set and a client exists. In live modes only
            // the side this device plays is sent, while in engine modes both sides' moves are
            // sent. The mover's remaining clock time goes with the move.
            if ((gameId != null && gameId.equals("") == false) && MainActivity.currentActivity.client != null) {
                if (mode == BoardMode.WhiteLive && color == 1 ||
                    mode == BoardMode.BlackLive && color == 2 ||
                    mode == BoardMode.HumanVsComp || mode == BoardMode.CompVsHuman) {
                    byte size = fBoard.getBoardSize();
                    int time = (color == 1) ? whiteClock.getRemainedTime() : blackClock.getRemainedTime();
                    MainActivity.currentActivity.client.sendMove(gameId, move, size, time);
                }
            }
        }
        // An empty move is still recorded and sent, but it is never applied to the board.
        if(Types.moveIsEmpty(move)==false) {
            if (animation == true) {
                animationMove(move);
            }
            else {
                simpleMove(move);
            }
        }
    }

    /**
     * The color is read before makeMove, because an immediate simpleMove flips currentColor. The
     * given time then sets the mover's clock, not the opponent's.
     */
    public void makeMove(Move move, int time) {
        int color = (currentColor==1) ? 1 : 2;
        makeMove(move);
        if(color==1) {
            whiteClock.setRemainedTime(time);
        }
        else {
            blackClock.setRemainedTime(time);
        }
    }

    /**
     * Takes board coordinates; drawSelectFields mirrors them when the board is rotated.
     */
    public void addSelectField(SelectFieldCoord coord) {
        selectFields.add(coord);
        invalidate();
    }

    public void addSelectField(byte x, byte y, int color) {
        SelectFieldCoord coord = new SelectFieldCoord();
        coord.x = x;
        coord.y = y;
        coord.color = color;
        selectFields.add(coord);
        invalidate();
    }

    public void clearSelectFields() {
        selectFields.clear();
        invalidate();
    }

    /**
     * Marks where the selected piece can go, starting from selectFields.get(0). For a capture
     * whose path begins with the landings already selected, every remaining landing is marked; a
     * path that differs stops at the first mismatch. For a plain move, the destination is marked.
     * Marks are added to legalMovesFields without clearing it first.
     */
    public void selectLegalMoves() {
        // Row width is one more than getBoardSize(). With getBoardSize() at 7, field 19 maps to x
        // = 19 % 8 = 3 and y = 19 / 8 = 2.
        byte boardSize = (byte)(fBoard.getBoardSize() + 1);
        List<Move> moves = generator.generate(fBoard, currentColor);
        if(moves.size()>0) {
            if (selectFields.size()>0) {
                for (int i = 0; i < moves.size(); i++) {
                    if(selectFields.get(0).x == moves.get(i).src % boardSize &&
                       selectFields.get(0).y == moves.get(i).src / boardSize) {
                        if(Types.moveIsCapture(moves.get(i))==true) {
                            for (int fi = 0; fi < moves.get(i).fields.size(); fi++) {
                                if (fi + 1 < selectFields.size()) {
                                    if(selectFields.get(fi + 1).x != moves.get(i).fields.get(fi) % boardSize ||
                                       selectFields.get(fi + 1).y != moves.get(i).fields.get(fi) / boardSize) {
                                        break;
                                    }
                                }
                                else {
                                    SelectFieldCoord coord = new SelectFieldCoord();
                                    coord.x = (byte)(moves.get(i).fields.get(fi) % boardSize);
                                    coord.y = (byte)(moves.get(i).fields.get(fi) / boardSize);
                                    coord.color = LEGAL_MOVES_COLOR;
                                    legalMovesFields.add(coord);
                                }
                            }
                        }
                        else {
                            SelectFieldCoord coord = new SelectFieldCoord();
                            coord.x = (byte)(moves.get(i).dst % boardSize);
                            coord.y = (byte)(moves.get(i).dst / boardSize);
                            coord.color = LEGAL_MOVES_COLOR;
                            legalMovesFields.add(coord);
                        }
                    }
                }
            }
        }
        invalidate();
    }

    public void clearLegalMovesFields() {
        legalMovesFields.clear();
        invalidate();
    }

    /**
     * Values 1 to 8 pick a bundled field skin and any other value picks the default.
     * fSkinSizeField is not recomputed, so each skin must use the default's tile size.
     */
    public void setFieldsSkin(int skin) {
        switch(skin) {
            case 1:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.red);
                break;
            case 2:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.blue);
                break;
            case 3:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.green);
                break;
            case 4:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.brown);
                break;
            case 5:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.maple);
                break;
            case 6:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.brown_2);
                break;
            case 7:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.oldpaper);
                break;
            case 8:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.metal);
                break;
            case 0:
            default:
                currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.default_field_skin);
                break;
        }
        invalidate();
    }

    /**
     * Same numbering for figure skins. The chosen bitmap is cut into tiles of fSkinSizeField, one
     * column per piece code drawn.
     */
    public void setFiguresSkin(int skin) {
        switch(skin) {
            case 1:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.white_red_new);
                break;
            case 2:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
                break;
            case 3:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.wood);
                break;
            case 4:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.white_black);
                break;
            case 5:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.white_red);
                break;
            case 6:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.easycheckers_1);
                break;
            case 7:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.sample);
                break;
            case 8:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.gold_silver);
                break;
            case 0:
            default:
                currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.default_figures_skin);
                break;
        }
        invalidate();
    }

    /**
     * Ends a running game once: in History, or after a result has been set, it does nothing. It
     * stops both clocks and player1's search, stores the result and, when a client exists, turns
     * the result into a code that is sent only with confirmation. The mode then becomes History,
     * which blocks taps and further recording. The listener is called only when withConfirm is
     * false.
     */
    public void gameOver(GameResult result, boolean withConfirm) {
        if(mode!=BoardMode.History && (gameResult==null || gameResult == GameResult.None)) {
            if(whiteClock != null) {
                whiteClock.stop();
            }
            if(blackClock != null) {
                blackClock.stop();
            }
            if(player1 != null) {
                player1.stopSearch();
            }
            clearLegalMovesFields();
            clearHiddenFigures();
            gameResult = result;
            if (MainActivity.currentActivity.client != null) {
                int whiteTime = (whiteClock != null) ? whiteClock.getRemainedTime() : 0;
                int blackTime = (blackClock != null) ? blackClock.getRemainedTime() : 0;
                int res = 0; // Is None
                if(gameResult == GameResult.WhiteWin) {
                    res = 1; // Is WhiteWin
                }
                else if(gameResult == GameResult.BlackWin) {
                    res = 2; // Is BlackWin
                }
                else if(gameResult!=null && gameResult!=GameResult.None) {
                    res = 3; // Is Draw
                }
                if(mode!=BoardMode.History && mode!=BoardMode.Translation && withConfirm==true) {
                    MainActivity.currentActivity.client.sendResult(gameId, res, whiteTime, blackTime);
                }
            }
            mode = BoardMode.History;
            if(gameOverListener != null && withConfirm==false) {
                gameOverListener.onGameOver(gameResult);
            }
        }
    }

    /**
     * Ends the game without sending the result and tells the game-over listener.
     */
    public void gameOver(GameResult result) {
        gameOver(result, false);
    }

    /**
     * Ends the game and sends the result when a client exists, without calling the listener;
     * simpleMove uses it when it detects the end itself.
     */
    public void gameOverWithConfirm(GameResult result) {
        gameOver(result, true);
    }

    /**
     * Divides the width by the fields per row and rounds up, so the fields always span the width.
     * For example, 805 px over 8 fields gives 101 px, and the last column runs 3 px past the edge.
     */
    public int getFieldSize() {
        byte boardSize = (byte) (fBoard.getBoardSize() + 1);
        return (int) Math.ceil(getWidth() / (double)boardSize);
    }

    /**
     * Swaps in a new Board of the chosen kind without loading a start position or clearing the
     * record. reset or firstMove loads the start position.
     */
    public void setInternationalBoard(boolean intBoard) {
        internationalBoard = intBoard;
        fBoard = new Board(internationalBoard);
        invalidate();
    }

    public boolean getInternationalBoard() {
        return internationalBoard;
    }

    public void setGameId(String id) {
        gameId = id;
    }
    public String getGameId() {
        return gameId;
    }

    /**
     * Legal moves for the side to move in the shown position.
     */
    public List<Move> getMovesInPosition() {
        return generator.generate(fBoard, currentColor);
    }

    /**
     * Returns 0 when there is no board; the other methods use fBoard without this check.
     */
    public byte getBoardSize() {
        if(fBoard != null) {
            return fBoard.getBoardSize();
        }
        else {
            return 0;
        }
    }

    /**
     * Setup shared by both constructors. It loads the default skins, creates the mark lists,
     * starts in History with white to move, turns animation and last-move highlighting on and
     * legal-move dots off, and prepares the timer.
     */
    private void init(boolean intBoard) {
        internationalBoard = intBoard;
        loadSkins();
        selectFields = new ArrayList<SelectFieldCoord>();
        legalMovesFields = new ArrayList<SelectFieldCoord>();
        hiddenFigures = new ArrayList<FieldCoord>();
        mode = BoardMode.History;
        animation = true;
        legalMoves = false;
        lastMove = true;
        currentColor = 1;
        fBoard = new Board(internationalBoard);
        createAnimationTimer();
    }

    private void loadSkins() {
        currentFieldsSkin = BitmapFactory.decodeResource(getResources(), R.drawable.default_field_skin);
        currentFiguresSkin = BitmapFactory.decodeResource(getResources(), R.drawable.default_figures_skin);
        fSkinSizeField = currentFieldsSkin.getWidth()/2;
    }

    /**
     * Paints in layers, each on top of the one before: gray background, fields, selection squares,
     * pieces, optional legal-move dots, then the sliding checker. Any exception from the
     * sliding-checker layer is dropped, and that frame simply lacks the checker.
     */
    private void draw() {
        fieldSize = getFieldSize();
        canvas.drawColor(Color.GRAY);
        drawBoard();
        drawSelectFields();
        drawFigures();
        if(legalMoves == true) {
            drawLegalMoves();
        }
        if(isAnimation==true) {
            try {
                drawAnimationChecker();
            }
            catch(Exception ex) {
            }
        }
    }

    /**
     * Tiles the grid from the two-tile field skin, alternating tiles along each row. Even rows
     * start with the right tile and odd rows with the left, so neighbours in rows and columns
     * always differ.
     */
    private void drawBoard() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        byte boardSize = (byte)(fBoard.getBoardSize() + 1);
        for(int i=0; i<boardSize; i++) {
            // Because 0%2 is 0, this reduces to 1 for even rows and 0 for odd rows.
            int colorFigure = ((i%2==0 && 0%2==0) || (i%2!=0 && 0%2!=0)) ? 1 : 0;
            int xs = fSkinSizeField*colorFigure;
            int xf = fSkinSizeField*(colorFigure+1);
            for(int j=0; j<boardSize; j++) {
                Rect src;
                Rect dst;
                left = j*fieldSize;
                top = i*fieldSize;
                right = (j+1)*fieldSize;
                bottom = (i+1)*fieldSize;
                src = new Rect(xs,0,xf,fSkinSizeField);
                dst = new Rect(left,top,right,bottom);
                canvas.drawBitmap(currentFieldsSkin, src, dst,null);
                colorFigure = (colorFigure==0) ? 1 : 0;
                xs = (colorFigure==0) ? 0 : fSkinSizeField;
                xf = (colorFigure==0) ? fSkinSizeField : fSkinSizeField*2;
            }
        }
    }

    /**
     * Walks the position array inside its two-cell border and skips cells without one of the four
     * drawn codes. Each piece is drawn into its screen field, mirrored when rotated. A hidden
     * field gets a field tile instead of its piece, so the field looks empty under the sliding
     * checker.
     */
    private void drawFigures() {
        byte boardSize = (byte)(fBoard.getBoardSize() + 1);
        int[][] position = fBoard.getPosition();
        int right,left,top,bottom;
        for(byte i=2; i<boardSize+2; i++) {
            for(byte j=2; j<boardSize+2; j++) {
                Rect srcRect;
                Rect dstRect;
                // piece codes select a column of the figures skin
                switch (position[i][j]){
                    case 5:
                        srcRect = new Rect(fSkinSizeField*0,0,fSkinSizeField*1,fSkinSizeField);
                        break;
                    case 6:
                        srcRect = new Rect(fSkinSizeField*1,0,fSkinSizeField*2,fSkinSizeField);
                        break;
                    case 9:
                        srcRect = new Rect(fSkinSizeField*2,0,fSkinSizeField*3,fSkinSizeField);
                        break;
                    case 10:
                        srcRect = new Rect(fSkinSizeField*3,0,fSkinSizeField*4,fSkinSizeField);
                        break;
                    default:
                        continue;
                }
                FieldCoord coord = new FieldCoord();
                if(isRotation==true) {
                    // Mirror of x = j - 2. With 8 fields per row, array column 2 lands on screen
                    // column 7 and array column 9 on screen column 0.
                    coord.x = (byte)(boardSize + 1 - j);
                    coord.y = (byte)(boardSize + 1 - i);
                }
                else {
                    coord.x = (byte)(j - 2);
                    coord.y = (byte)(i - 2);
                }
                left = coord.x*fieldSize;
                top = coord.y*fieldSize;
                right = (coord.x+1)*fieldSize;
                bottom = (coord.y+1)*fieldSize;
                dstRect = new Rect(left, top, right, bottom);
                if(fieldIsHidden(coord)) {
                    // Covers the piece with the left field tile so the field appears empty.
                    Rect bgSrc = new Rect(0,0,fSkinSizeField,fSkinSizeField);
                    canvas.drawBitmap(currentFieldsSkin, bgSrc, dstRect, null);
                }
                else {
                    canvas.drawBitmap(currentFiguresSkin, srcRect, dstRect, null);
                }
            }
        }
    }

    /**
     * Fills each selected field with that entry's own color. Rotation mirrors x and y as
     * getBoardSize() - x, which is one less than the fields per row, so column 0 maps to the last
     * column.
     */
    private void drawSelectFields() {
        byte boardSize = (byte)(fBoard.getBoardSize());
        if(selectFields.size()>0) {
            for (int i = 0; i < selectFields.size(); i++) {
                int top, left, bottom, right;
                byte x;
                byte y;
                if(isRotation==true) {
                    x = (byte)(boardSize - selectFields.get(i).x);
                    y = (byte)(boardSize - selectFields.get(i).y);
                }
                else {
                    x = selectFields.get(i).x;
                    y = selectFields.get(i).y;
                }
                left = (x)*fieldSize;
                top = (y)*fieldSize;
                right = (x+1)*fieldSize;
                bottom = (y+1)*fieldSize;

                Rect dstRect = new Rect(left, top, right, bottom);
                Paint p = new Paint();
                p.setColor(selectFields.get(i).color);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(dstRect, p);
            }
        }
    }

    /**
     * Draws a dot at each field center, mirrored like the selection. The radius is half of the
     * integer fieldSize/2, so a 100 px or a 101 px field both give 25 px.
     */
    private void drawLegalMoves() {
        byte boardSize = (byte)(fBoard.getBoardSize());
        if(legalMovesFields.size()>0) {
            for (int i = 0; i < legalMovesFields.size(); i++) {
                float cx,cy;
                byte x;
                byte y;
                if(isRotation==true) {
                    x = (byte)(boardSize - legalMovesFields.get(i).x);
                    y = (byte)(boardSize - legalMovesFields.get(i).y);
                }
                else {
                    x = legalMovesFields.get(i).x;
                    y = legalMovesFields.get(i).y;
                }
                cx = (x*fieldSize) + fieldSize/2;
                cy = (y*fieldSize) + fieldSize/2;
                Paint p = new Paint();
                p.setColor(legalMovesFields.get(i).color);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, (float)(fieldSize/2 * 0.5), p);
            }
        }
    }

    /**
     * Draws the moving checker at the pixel offset kept by the timer. It uses the piece code still
     * at the move's source in fBoard, since the board changes only when the animation ends. An
     * unknown code gives an empty source rect, which draws nothing.
     */
    private void drawAnimationChecker() {
        int left, right, top, bottom;
        byte boardSize = (byte)(fBoard.getBoardSize() + 1);
        int[][] position = fBoard.getPosition();
        // Converts the source square to array indexes: row and column plus the two-cell border.
        int y = currentMove.src / boardSize + 2;
        int x = currentMove.src % boardSize + 2;
        Rect srcRect;
        Rect dstRect;
        switch (position[y][x]){
            case 5:
                srcRect = new Rect(fSkinSizeField*0,0,fSkinSizeField*1,fSkinSizeField);
                break;
            case 6:
                srcRect = new Rect(fSkinSizeField*1,0,fSkinSizeField*2,fSkinSizeField);
                break;
            case 9:
                srcRect = new Rect(fSkinSizeField*2,0,fSkinSizeField*3,fSkinSizeField);
                break;
            case 10:
                srcRect = new Rect(fSkinSizeField*3,0,fSkinSizeField*4,fSkinSizeField);
                break;
            default:
                srcRect = new Rect(0,0,0,0);
                break;
        }
        FieldCoord coord = new FieldCoord();
        coord.x = (byte)(x - 2);
        coord.y = (byte)(y - 2);
        left = animationCheckerLeft;
        top = animationCheckerTop;
        right = animationCheckerLeft + fieldSize;
        bottom = animationCheckerTop + fieldSize;
        dstRect = new Rect(left, top, right, bottom);
        canvas.drawBitmap(currentFiguresSkin, srcRect, dstRect, null);
    }

    /**
     * Linear search over screen coordinates, the same space in which animationMove stores them.
     */
    private boolean fieldIsHidden(FieldCoord coord) {
        boolean isHidden = false;
        for(int i=0; i<hiddenFigures.size(); i++) {
            if(hiddenFigures.get(i).x==coord.x && hiddenFigures.get(i).y==coord.y) {
                isHidden = true;
                break;
            }
        }
        return isHidden;
    }

    /**
     * Turns a tap into a selection or a move, but only when the local player is to move: white in
     * WhiteLive and HumanVsComp, black in BlackLive and CompVsHuman. With nothing selected,
     * tapping a piece that has a legal move selects it. With a selection, tapping a plain move's
     * destination plays it, tapping a capture's next landing extends the path or plays the capture
     * at its last landing, and tapping another movable piece restarts the selection.
     */
    private void userTapped(MotionEvent event) {
        byte boardSize = fBoard.getBoardSize();
        if((mode==BoardMode.WhiteLive && currentColor==1) ||
           (mode==BoardMode.BlackLive && currentColor==2) ||
           (mode==BoardMode.HumanVsComp && currentColor==1) ||
           (mode==BoardMode.CompVsHuman && currentColor==2)) {
            int color = currentColor;
            if(generator != null && color != 0) {
                // Pixel to field by whole division using the fieldSize of the last draw. Rotation
                // mirrors the field with getBoardSize() - x, as drawSelectFields does.
                byte x = (byte) Math.floor(event.getX() / fieldSize);
                byte y = (byte) Math.floor(event.getY() / fieldSize);
                if(isRotation==true) {
                    byte x1 = (byte)(boardSize - x);
                    byte y1 = (byte)(boardSize - y);
                    x = x1;
                    y = y1;
                }
                List<Move> moves = generator.generate(fBoard, color);
                if(moves.size()>0) {
                    for (int i = 0; i < moves.size(); i++) {
                        if(selectFields.size()>0) {
                            // Capture from the selected origin: the selected entries after the
                            // first must equal the path's landings in order, and isCapture is set
                            // at the first difference.
                            if(Types.moveIsCapture(moves.get(i))==true &&
                               moves.get(i).src % (boardSize+1) == selectFields.get(0).x &&
                               moves.get(i).src / (boardSize+1) == selectFields.get(0).y) {
                                boolean isCapture = false;
                                int fi = 0;
                                for (; fi < selectFields.size() - 1; fi++) {
                                    if (moves.get(i).fields.get(fi) % (boardSize+1) != selectFields.get(fi + 1).x ||
                                        moves.get(i).fields.get(fi) / (boardSize + 1) != selectFields.get(fi + 1).y) {
                                        isCapture = true;
                                        break;
                                    }
                                }
                                // If the path matches so far, fi is the next landing and the tap
                                // must hit it. For a three-landing capture with one landing
                                // selected, fi is 1, and only the third tap plays the move.
                                if(isCapture == false) {
                                    if(moves.get(i).fields.get(fi) % (boardSize+1) == x &&
                                            moves.get(i).fields.get(fi) / (boardSize+1) == y) {
                                        if (fi == moves.get(i).fields.size() - 1) {
                                            makeMove(moves.get(i));
                                        }
                                        else {
                                            addSelectField(x,y,SELECTION_COLOR);
                                            selectLegalMoves();
                                        }
                                    }
                                }
                            }
                            else if(moves.get(i).src % (boardSize+1) == selectFields.get(0).x &&
                                    moves.get(i).src / (boardSize+1) == selectFields.get(0).y &&
                                    moves.get(i).dst % (boardSize+1) == x &&
                                    moves.get(i).dst / (boardSize+1) == y) {
                                // Plain move from the selected origin to the tapped field.
                                makeMove(moves.get(i));
                            }
                            else if(moves.get(i).src % (boardSize+1) == x &&
                                    moves.get(i).src / (boardSize+1) == y) {
                                // Tapping another movable piece drops the old selection and its
                                // dots and starts a new selection. Returning ends the scan, since
                                // the selection has just changed.
                                clearSelectFields();
                                clearLegalMovesFields();
                                addSelectField(x, y, SELECTION_COLOR);
                                selectLegalMoves();
                                return;
                            }
                        }
                        else {
                            if(moves.get(i).src % (boardSize+1) == x &&
                                    moves.get(i).src / (boardSize+1) == y) {
                                // First tap: a piece is selected only when some legal move starts
                                // on its field.
                                clearSelectFields();
                                clearLegalMovesFields();
                                addSelectField(x, y, SELECTION_COLOR);
                                selectLegalMoves();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts sliding a move's checker. It hides the source field, puts the moving copy on that
     * field's pixel corner and starts a new timer, because a cancelled java.util.Timer cannot
     * schedule again and a TimerTask runs only once.
     */
    private void animationMove(Move m) {
        currentMove = m;
        currentField = 0;
        byte boardSize = (byte)(fBoard.getBoardSize() + 1);
        FieldCoord coord = new FieldCoord();
        if(isRotation==true) {
            // Rotated source is boardSize - 1 - x, the same mirror drawFigures uses.
            coord.x = (byte)(boardSize - 1 - m.src % boardSize);
            coord.y = (byte)(boardSize - 1 - m.src / boardSize);
        }
        else {
            coord.x = (byte)(m.src % boardSize);
            coord.y = (byte)(m.src / boardSize);
        }
        addHiddenFigure(coord);
        // Taken from the current width, so the start pixel matches what draw uses.
        fieldSize = getFieldSize();
        animationCheckerLeft = coord.x * fieldSize;
        animationCheckerTop = coord.y * fieldSize;
        createAnimationTimer();
        startAnimation();
    }

    /**
     * Applies a move to fBoard and passes the turn on. makeMove calls it directly, or the timer
     * task calls it when the animation ends.
     */
    private void simpleMove(Move m) {
        if(Types.moveIsEmpty(m)==true) {
            return;
        }
        fBoard.makeMove(m);
        selectMove(m);
        invalidate();
        currentMove = Types.getEmptyMove();
        currentField = 0;
        if(moveListener != null) {
            moveListener.onMove();
        }
        setGameText();
        // In a running game, the opponent's legal moves decide the end: with none the mover wins,
        // otherwise a repetition draw can end it. If neither happens, the turn passes. The clocks
        // switch only from the second recorded move on, and the next player is prompted.
        if(mode != BoardMode.History) {
            int opponentColor = (currentColor == 1) ? 2 : 1;
            List<Move> genMoves = generator.generate(fBoard, opponentColor);
            GameResult draw = isDraw();
            if (genMoves.size() == 0) {
                gameOverWithConfirm((currentColor == 1) ? GameResult.WhiteWin : GameResult.BlackWin);
            }
            else if (draw != GameResult.None) {
                gameOverWithConfirm(draw);
            }
            else {
                currentColor = (currentColor == 1) ? 2 : 1;
                if (gameMoves.size() > 1) {
                    switchClocks();
                }
                playerSearch();
            }
        }
        else {
            // In replay only the side to move changes.
            currentColor = (currentColor == 1) ? 2 : 1;
        }
    }

    /**
     * Maps Board.isDraw to the repetition-draw result, and to None otherwise.
     */
    private GameResult isDraw()
    {
        GameResult res = GameResult.None;
        if(fBoard.isDraw()) {
            res = GameResult.DrawRepetitionPosition;
        }
        return res;
    }

    /**
     * Runs after currentColor already names the side to move, so it stops the other side's clock
     * and starts this side's clock. Nothing happens unless both clocks exist.
     */
    private void switchClocks() {
        if(currentColor==2) {
            if(whiteClock!=null && blackClock!=null) {
                whiteClock.stop();
                blackClock.start();
            }
        }
        else {
            if(whiteClock!=null && blackClock!=null) {
                blackClock.stop();
                whiteClock.start();
            }
        }
    }

    /**
     * Passes the turn on. player1 searches in any engine mode when its color is to move, and
     * player2 only in CompVsComp. Otherwise the user listener is told that a human should move. A
     * searching player receives fBoard's current position and its own color.
     */
    private void playerSearch() {
        if((mode==BoardMode.CompVsComp || mode==BoardMode.HumanVsComp || mode==BoardMode.CompVsHuman) &&
           (player1!=null && currentColor==player1.color)) {
            player1.setPosition(fBoard.getPosition(), player1.color);
            player1.search();
        }
        else if(mode==BoardMode.CompVsComp && (player2!=null && currentColor==player2.color)) {
            player2.setPosition(fBoard.getPosition(), player2.color);
            player2.search();
        }
        else {
            if(userMoveListener != null) {
                userMoveListener.onMove();
            }
        }
    }

    /**
     * The source and destination are added after makeMove has cleared the marks, so only the
     * latest move is highlighted.
     */
    private void selectMove(Move m) {
        if(lastMove==true) {
            byte boardSize = (byte) (fBoard.getBoardSize() + 1);
            addSelectField((byte) (m.src % boardSize), (byte) (m.src / boardSize), SELECTION_COLOR);
            addSelectField((byte) (m.dst % boardSize), (byte) (m.dst / boardSize), SELECTION_COLOR);
        }
    }

    /**
     * Cancels any previous timer and builds a fresh Timer, task and main-looper Handler, and
     * clears isAnimation. animationMove calls it before every startAnimation, so the task is
     * always unscheduled when scheduled.
     */
    private void createAnimationTimer() {
        if(animationTimer != null) {
            animationTimer.cancel();
        }
        animationTimer = new Timer();
        animationTimerTask = new AnimationTimerTask();
        // Timer callbacks run on the timer's own thread. Posting through this handler moves each
        // step onto the UI thread, where the view may be changed.
        animationHandler= new Handler(getContext().getMainLooper());
        isAnimation = false;
    }

    private void startAnimation() {
        isAnimation = true;
        animationTimer.schedule(animationTimerTask, animationSpeed, animationSpeed);
    }

    /**
     * Cancelling ends the periodic task, and purge removes it from the timer's queue.
     */
    private void stopAnimation() {
        animationTimer.cancel();
        animationTimer.purge();
        isAnimation = false;
    }

    private void addHiddenFigure(FieldCoord coord) {
        hiddenFigures.add(coord);
    }

    private void clearHiddenFigures() {
        hiddenFigures.clear();
    }

    /**
     * Each tick posts one animation step to the UI thread.
     */
    class AnimationTimerTask extends TimerTask {
        @Override
        public void run() {
            animationHandler.post(new Runnable() {
                @Override
                public void run() {
                    byte boardSize = (byte)(fBoard.getBoardSize() + 1);
                    fieldSize = getFieldSize();
                    // Start and end of the current leg in bordered array coordinates. For a
                    // capture, leg currentField runs from the previous landing, or from the source
                    // for leg 0, to landing currentField. A plain move's single leg runs from src
                    // to dst.
                    int sx = (Types.moveIsCapture(currentMove)==true && currentField>0) ? currentMove.fields.get(currentField - 1) % boardSize + 2 : currentMove.src % boardSize + 2;
                    int sy = (Types.moveIsCapture(currentMove)==true && currentField>0) ? currentMove.fields.get(currentField - 1) / boardSize + 2 : currentMove.src / boardSize + 2;
                    int ex = (Types.moveIsCapture(currentMove)==true && currentMove.fields!=null && currentField<currentMove.fields.size()) ? currentMove.fields.get(currentField) % boardSize + 2 : currentMove.dst % boardSize + 2;
                    int ey = (Types.moveIsCapture(currentMove)==true && currentMove.fields!=null && currentField<currentMove.fields.size()) ? currentMove.fields.get(currentField) / boardSize + 2 : currentMove.dst / boardSize + 2;
                    int dirx;
                    int diry;
                    // Direction signs per axis. Rotation flips both, because screen columns and
                    // rows run the other way.
                    if(isRotation==true) {
                        dirx = ex < sx ? 1 : -1;
                        diry = ey < sy ? 1 : -1;
                    }
                    else {
                        dirx = ex < sx ? -1 : 1;
                        diry = ey < sy ? -1 : 1;
                    }
                    animationCheckerLeft += animationStep*dirx;
                    animationCheckerTop += animationStep*diry;
                    double end_x;
                    double end_y;
                    // Pixel target of the leg. When rotated, (boardSize + 1 - ex) * fieldSize
                    // mirrors column ex - 2 to boardSize - 1 - (ex - 2).
                    if(isRotation==true) {
                        end_x = (boardSize + 3 - ex - 2) * fieldSize;
                        end_y = (boardSize + 3 - ey - 2) * fieldSize;
                    }
                    else {
                        end_x = (ex - 2) * fieldSize;
                        end_y = (ey - 2) * fieldSize;
                    }
                    invalidate();
                    // The leg ends as soon as either axis reaches or passes its target. Unrotated,
                    // with 100 px fields, a leg from column 3 to column 5 starts at 300 px and
                    // ends after 20 ticks at 500 px.
                    if((dirx>0 && animationCheckerLeft>=end_x) ||
                       (dirx<0 && animationCheckerLeft<=end_x) ||
                       (diry>0 && animationCheckerTop>=end_y) ||
                       (diry<0 && animationCheckerTop<=end_y)) {
                        // Advancing currentField starts the next capture leg from the landing just
                        // reached. After the last leg, or a plain move's only leg, the timer stops
                        // and simpleMove applies the move.
                        currentField++;
                        if (Types.moveIsCapture(currentMove) == false || currentField >= currentMove.fields.size()) {
                            stopAnimation();
                            simpleMove(currentMove);
                        }
                    }
                }
            });
        }
    }
}
