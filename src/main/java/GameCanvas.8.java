import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{
    private static int _config_infite_mode = 4;
    private static int _bestScore1 = 15;
    private static int _bestScore2 = 35;
    private static int _bestScore3 = 0;
    private static int _menu_select = 0;
    private static int _endless_select = 0;
    private static int _eventCode;
    private static int _eventData;
    private static int _typeFilter;
    private static short[] _drawCommands;
    private static short[] _drawCommands2;
    private static int _selectionState;
    private static int _screenState;
    private static int _screenSubState;
    static boolean soundEnabled;
    static boolean _autoScrollX;
    static Graphics _gfx;
    private static BitmapFont _spriteDisplay2;
    static Sprite2 _backGroundImage;
    private static Sprite2 _secondarySprite;
    private static boolean _paused;
    static int _drawCount;
    static int _animPhase;
    private static BitmapFont[] _fonts;
    private static byte[] _dataBuffer;
    private static byte[][] _dataChunks;
    public static int[] _intTable;
    public static boolean _fullEventDispatch;
    public static int _playerX;
    public static int _playerY;
    public static int _numJewels;
    public static ActorSprite[] _playerActor;
    private static int _backupGameState;
    private static int _currentBufferIndex;
    static int _scrollIndex;
    static int _currentLevel;
    static int _menus_select;
    private static boolean _autoScrollY;
    private static short[] _menuItems;
    private static int _menuCursor;
    private static int _afterLoadState;
    private static int _actionIndex;
    public static long _startTime;
    static int _lastEvent;
    private static int[][] _spriteOffsets;
    private static boolean _settingsFlag;
    private static boolean _vibrateToggle;
    private static final Random random;
    public static int _color;
    private static Graphics _backBuffer;
    private static int _highlightFrame;
    public static int _reserve;
    private static long _maxNumTimes;
    private static int _gameState;
    private static Sprite2 _spriteDisplay;
    private static Sprite2 _endTile;
    private static Sprite2 _startTile;
    private static byte[] _arena;
    private static boolean[] _visited;
    private static int _arenaColumns;
    private static int _arenaRows;
    private static int _arenaLeft;
    private static int _arenaTop;
    private static int _cursorCol;
    private static int _cursorRow;
    private static int _cursorBit;
    private static boolean _solutionPending;
    private static int _solutionState;
    private static boolean _hintActive;
    private static int _scroll;
    private static int[] _maxLoad;
    private static int _menuSelection;
    private static byte[] _recordBuf;
    private static boolean vibrateEnabled;
    private static Player[] _players;
    private static byte[][] _soundData;
    public static int _galleryLimit;

    private static void drawHud()
    {
        _gfx.setColor( 0 );
        _gfx.fillRect( 0, 0, 320, 15 );

        _gfx.setClip( 0, 0, 320, 240 );
        if ( _autoScrollX )
        {
            // A pending full redraw draws frame 25 instead of refilling the board rectangle, and
            // consumes the _autoScrollX flag.
            drawActor( _gfx, _spriteDisplay, 25, 161, 120 );
            _autoScrollX = false;
        }
        else
        {
            _gfx.setColor( 8940859 );
            _gfx.fillRect( _arenaLeft, _arenaTop + 13, _arenaColumns * 26, _arenaRows * 26 );
        }

        _gfx.setClip( 0, 0, 320, 240 );

        if ( _gameState != 0 )
        {
            _spriteDisplay2.drawTextAligned( _gfx, getString( 2016 ), 79, 7, 24 );

            _gfx.setColor( 16770048 );
            _gfx.fillRect( 82, 9, 162, 8 );
            _gfx.setColor( 4399623 );
            _gfx.fillRect( 83, 10, 160, 6 );

            // Time bar shrinks as the elapsed time approaches 50 seconds
            int size = ( int )( ( 50000L - _maxNumTimes ) * 160L / 50000L );
            // For example, _maxNumTimes 20000 gives 30000 * 160 / 50000 = 96 px. Past 50000 the
            // width is negative and fillRect draws nothing.
            _gfx.setColor( 16711680 );
            _gfx.fillRect( 83, 10, size, 6 );
        }
    }

    private static void drawCell( int row, int col, boolean draw )
    {
        byte tile;
        // The overlay frame is the tile's frame plus 26. 0 stands for none, so a tile without a
        // frame draws no overlay.
        int frame = keyToIndex( tile = _arena[ row * _arenaColumns + col ] ) >= 0
                ? keyToIndex( tile ) + 26
                : 0;
        if ( draw && frame != 0 )
            drawActor( _gfx, _spriteDisplay, frame, _arenaLeft + col * 26,
                    _arenaTop + row * 26 );
    }

    private static void drawCells( boolean draw )
    {
        // Only visited cells get the overlay; base tiles come from drawTile and drawBoard.
        for ( int row = 0; row < _arenaRows; ++row )
            for ( int col = 0; col < _arenaColumns; ++col )
                if ( _visited[ row * _arenaColumns + col ] )
                    drawCell( row, col, true );

    }

    private static void redrawCell( int row, int col )
    {
        // The base tile is drawn first and the overlay only if the cell is visited, so the overlay
        // sits on top.
        drawTile( row, col, _arena[ row * _arenaColumns + col ] );
        drawCell( row, col, _visited[ row * _arenaColumns + col ] );
    }

    private static void drawTile( int row, int col, int tile )
    {
        int frame;
        // A negative frame index means the tile has no picture, and the cell is left as it is.
        if ( ( frame = keyToIndex( tile ) ) < 0 )
            ;
        else
            drawActor( _gfx, _spriteDisplay, frame, _arenaLeft + col * 26,
                    _arenaTop + row * 26 );
    }

    private static void drawBoard()
    {
        int index = 0;

        for ( int row = 0; row < _arenaRows; ++row )
            for ( int col = 0; col < _arenaColumns; ++col )
            {
                // index walks the board row-major, matching the row * _arenaColumns + col used
                // elsewhere.
                drawTile( row, col, _arena[ index ] );
                ++index;
            }
        drawActor( _gfx, _endTile, 50, _arenaLeft + 79,
                _arenaTop + 20 );
        drawActor( _gfx, _startTile, 52, _arenaLeft + _arenaColumns * 26 - 77,
                _arenaTop + _arenaRows * 26 - 84 );
    }

    // Rotates a 4-bit direction mask to the left
    private static byte mixNibbles( int mask, int shift )
    {
        int shifted;
        // `%` binds before `<<`, so only shift % 4 counts. With shift 2, 1 becomes 4, 2 becomes 8,
        // 4 becomes 1 (16 >> 4) and 8 becomes 2. The exit side of one cell turns into the facing
        // entry side of the next.
        return ( byte ) ( ( shifted = mask << shift % 4
        ) & 15 | shifted >> 4 & 15 );
    }

    private static void clearVisited()
    {
        for ( int row = 0; row < _arenaRows; ++row )
            for ( int col = 0; col < _arenaColumns; ++col )
                _visited[ row * _arenaColumns + col ] = false;

    }

    private static void setCursor( int col, int row, int bit )
    {
        _cursorCol = col;
        _cursorRow = row;
        _cursorBit = bit;
    }

    // Follows the pipe through the current tile; false once the path ends
    private static boolean stepCursor()
    {
        // Preconditions: the cursor is inside the board and _cursorBit is a single entry side. Bit
        // 1 leads to the next row, 2 to the previous column, 4 to the previous row and 8 to the
        // next column.
        int index = _cursorRow * _arenaColumns + _cursorCol;
        if ( ( _arena[ index ] & _cursorBit ) != 0 )
        {
            // The remaining bits form the exit side. A cell with more than two sides gives a mask
            // no case matches, and a dead end gives 0. Either way the cursor stays put and the
            // next call ends the walk.
            _cursorBit = _arena[ index ] & ~_cursorBit;
            // This check comes after the exit mask is taken, so a walk that comes back to a
            // visited cell stops with _cursorBit holding that cell's exit mask. This is also what
            // ends loops.
            if ( _visited[ index ] )
                return false;
            _visited[ index ] = true;
            switch ( _cursorBit )
            {
                case 1:
                    if ( _cursorRow < _arenaRows - 1 )
                    {
                        ++_cursorRow;
                        break;
                    }

                    // An exit off the board ends the walk on this edge cell with _cursorBit still
                    // the unrotated exit side. The other three cases do the same.
                    return false;
                case 2:
                    if ( _cursorCol > 0 )
                    {
                        --_cursorCol;
                        break;
                    }

                    return false;
                case 4:
                    if ( _cursorRow > 0 )
                    {
                        --_cursorRow;
                        break;
                    }

                    return false;
                case 8:
                    if ( _cursorCol < _arenaColumns - 1 )
                    {
                        ++_cursorCol;
                        break;
                    }

                    return false;
            }

            _cursorBit = mixNibbles( _cursorBit, 2 );
            return true;
        } else
            return false;
    }

    private static boolean walkPathTo( int startCol, int startRow, int startBit, int endCol,
            int endRow, int endBit )
    {
        // _visited is not cleared here, so cells marked by an earlier walk end this one on
        // arrival.
        setCursor( startCol, startRow, startBit );

        while ( stepCursor() )
            ;

        // Success means stopping on exactly this cell and side. For an exit off the board, endBit
        // is the unrotated exit direction.
        if ( _cursorCol == endCol && _cursorRow == endRow && _cursorBit == endBit )
            return true;
        else
            return false;
    }

    private static void resetBoard()
    {
        for ( int row = 0; row < _arenaRows; ++row )
            for ( int col = 0; col < _arenaColumns; ++col )
                _visited[ row * _arenaColumns + col ] = false;

        clearVisited();
        // The trace starts at the bottom-right cell, entering through side 1.
        setCursor( _arenaColumns - 1, _arenaRows - 1, 1 );
        _solutionState = classifyTile( _cursorCol, _cursorRow, _cursorBit );
        _solutionPending = false;
        _hintActive = false;
    }

    private static int classifyTile( int col, int row, int bit )
    {
        // Compares the entry bit with the cell's other bits read as one number. For example, cell
        // 5 entered by bit 1 leaves 4 > 1, giving 2. Cell 1 entered by bit 1 leaves 0, giving 3.
        return bit < ( _arena[ row * _arenaColumns + col ] & ~bit )
                ? 2
                : 3;
    }

    static boolean isMenuState()
    {
        return 7 == _backupGameState || 8 == _backupGameState;
    }

    private static void drawItemMenu()
    {
        _highlightFrame = bounceValue( _highlightFrame, 55, 20 );

        // This is the y of the first row's centre. Rows are 16 px apart, each with a 14 px band
        // starting at y - 7. For example, 5 items give 120 - 4 * 14 / 2 = 92, so the rows sit at
        // 92, 108, 124, 140 and 156.
        int chosenIndex = 120 - ( _menuItems.length - 1 ) * 14 / 2;

        // Screens 11 and 18 always repaint in full. Other screens repaint in full only when
        // _autoScrollX asks for it, and the flag is consumed at the end.
        if ( ( _autoScrollX ) || ( _screenState == 11 )
                || ( _screenState == 18 ) )
        {
            _gfx.setClip( 0, 0, 320, 240 );

            if ( ( _screenState == 11 ) || ( _screenState == 18 ) )
                drawClearScreen();
            else
                drawBackground();

            for ( int j1 = 0; j1 < _menuItems.length; j1++ )
            {
                _spriteDisplay2.setStyle( 0 );

                if ( j1 == _menuCursor )
                {
                    fillRect( _gfx, 0, chosenIndex + j1 * 16 - 7, 320, 14,
                        16411947, _highlightFrame );
                }
                else
                {
                    fillRect( _gfx, 0, chosenIndex + j1 * 16 - 7, 320, 14, 0,
                        20 );
                }

                // Items 1055 and 1056 get a suffix, string 1057 or 1058, chosen by vibrateEnabled
                // or soundEnabled. Item 1065 appends string 1062 + _menus_select.
                if ( _menuItems[ j1 ] == 1055 )
                {
                    _spriteDisplay2.drawTextAligned( _gfx, getString(
                        _menuItems[ j1 ] )
                            + " "
                            + ( ( vibrateEnabled ) ? getString( 1057 )
                                    : getString( 1058 ) ), 160,
                        chosenIndex + j1 * 16, 3 );
                }
                else if ( _menuItems[ j1 ] == 1056 )
                {
                    _spriteDisplay2.drawTextAligned( _gfx, getString(
                        _menuItems[ j1 ] )
                            + " "
                            + ( ( soundEnabled ) ? getString( 1057 )
                                    : getString( 1058 ) ), 160,
                        chosenIndex + j1 * 16, 3 );
                }
                else if ( _menuItems[ j1 ] == 1065 )
                {
                    _spriteDisplay2.drawTextAligned( _gfx, getString(
                        _menuItems[ j1 ] )
                            + " "
                            + getString( 1062 + _menus_select ), 160,
                        chosenIndex + j1 * 16, 3 );
                }
                else
                {
                    _spriteDisplay2.drawTextAligned( _gfx, getString(
                        _menuItems[ j1 ] ), 160, chosenIndex + j1 * 16, 3 );
                }
            }

            _autoScrollX = false;
        }
        else
        {
            // Only the highlighted row is redrawn
            _gfx.setClip( 0, chosenIndex + _menuCursor * 16 - 7, 320, 14 );
            // This branch never repaints the other rows, so a band left by the previous cursor
            // position stays until a full repaint.
            drawBackground();
            fillRect( _gfx, 0, chosenIndex + _menuCursor * 16 - 7, 320, 14,
                16411947, _highlightFrame );

            if ( _menuItems[ _menuCursor ] == 1055 )
            {
                _spriteDisplay2.drawTextAligned( _gfx, getString(
                    _menuItems[ _menuCursor ] )
                        + " "
                        + ( ( vibrateEnabled ) ? getString( 1057 )
                                : getString( 1058 ) ), 160,
                    chosenIndex + _menuCursor * 16, 3 );
            }
            else if ( _menuItems[ _menuCursor ] == 1056 )
            {
                _spriteDisplay2.drawTextAligned( _gfx, getString(
                    _menuItems[ _menuCursor ] )
                        + " "
                        + ( ( soundEnabled ) ? getString( 1057 )
                                : getString( 1058 ) ), 160,
                    chosenIndex + _menuCursor * 16, 3 );
            }
            else if ( _menuItems[ _menuCursor ] == 1065 )
            {
                _spriteDisplay2.drawTextAligned( _gfx, getString(
                    _menuItems[ _menuCursor ] )
                        + " "
                        + getString( 1062 + _menus_select ), 160,
                    chosenIndex + _menuCursor * 16, 3 );
            }
            else
            {
                _spriteDisplay2.drawTextAligned( _gfx, getString(
                    _menuItems[ _menuCursor ] ), 160, chosenIndex
                        + _menuCursor * 16, 3 );
            }
        }
    }

    private static void drawItemSelect()
    {
        _highlightFrame = bounceValue( _highlightFrame, 55, 20 );

        int chosenIndex = 120 - ( _menuItems.length - 1 ) * 14 / 2;

        // Same scheme as drawItemMenu, with string 1066 as the title, but only _autoScrollX
        // triggers a full repaint.
        if ( _autoScrollX )
        {
            _gfx.setClip( 0, 0, 320, 240 );
            drawBackground();

            _spriteDisplay2.drawTextAligned( _gfx, getString( 1066 ), 160, 30,
                3 );

            for ( int i = 0; i < _menuItems.length; i++ )
            {
                _spriteDisplay2.setStyle( 0 );
                if ( i == _menuCursor )
                {
                    fillRect( _gfx, 0, chosenIndex + i * 16 - 7, 320, 14,
                        16411947, _highlightFrame );
                }
                else
                {
                    fillRect( _gfx, 0, chosenIndex + i * 16 - 7, 320, 14, 0,
                        20 );
                }

                _spriteDisplay2.drawTextAligned( _gfx, getString(
                    _menuItems[ i ] ), 160, chosenIndex + i * 16, 3 );
            }

            _autoScrollX = false;
        }
        else
        {
            _gfx.setClip( 0, chosenIndex + _menuCursor * 16 - 7, 320, 14 );
            drawBackground();

            fillRect( _gfx, 0, chosenIndex + _menuCursor * 16 - 7, 320, 14,
                16411947, _highlightFrame );
            _spriteDisplay2.drawTextAligned( _gfx, getString(
                _menuItems[ _menuCursor ] ), 160, chosenIndex + _menuCursor
                    * 16, 3 );
        }
    }

    private static void drawMenuList()
    {
        // The whole list is repainted every frame, unlike drawItemMenu and drawItemSelect.
        drawBackground();

        _highlightFrame = bounceValue( _highlightFrame, 55, 20 );

        int chosenIndex = 120 - ( _menuItems.length - 1 ) * 14 / 2;
        for ( int i = 0; i < _menuItems.length; i++ )
        {
            _spriteDisplay2.setStyle( 0 );
            fillRect( _gfx, 0, chosenIndex + i * 16 - 7, 320, 14, 0, 20 );

            if ( i == _menuCursor )
            {
                fillRect( _gfx, 0, chosenIndex + i * 16 - 7, 320, 14,
                        16411947, _highlightFrame );
            }

            _spriteDisplay2
                    .drawTextAligned( _gfx, getString( _menuItems[ i ] ),
                            160, chosenIndex + i * 16, 3 );
        }
    }

    private static void drawStatsScreen()
    {
        drawBackground();
        drawPanel( 0, 0, 5, 320, 20 );

        _spriteDisplay2.setStyle( 2 );
        _spriteDisplay2.drawTextAligned( _gfx, getString( 1038 ), 160, 15, 3 );

        // The clip keeps the scrolling rows between y 43 and 201, under the title panel.
        _gfx.setClip( 0, 43, 320, 158 );

        for ( int i = 0; i < 9; i++ )
        {
            _spriteDisplay2.setStyle( 0 );
            _spriteDisplay2.drawTextAligned( _gfx, getString( 1084 ) + " "
                    + ( i + 1 ), 33, _scroll + i * 22, 20 );

            _spriteDisplay2.setStyle( 2 );
            _spriteDisplay2.drawTextAligned( _gfx, formatNumber( _maxLoad[ i ] ), 287,
                    _scroll + i * 22, 24 );
        }
        // The clip is reset so the arrows at y 35 and 209 fall outside the row area. A _scroll of
        // 45 puts the first row just under the clip top, and 8 puts the ninth row at y 184. At
        // each end the matching arrow is hidden.
        _gfx.setClip( 0, 0, 320, 240 );

        // Scroll arrows, animated unless their key is held
        if ( _scroll != 45 )
        {
            if ( ( isKeyDown( 1028 ) ) )
            {
                ( ( Sprite2 )_backGroundImage ).sprite.drawFrame( _gfx, 18, 0, 160,
                    35, 0, 0, 0 );
            }
            else
            {
                ( ( Sprite2 )_backGroundImage ).sprite.drawFrame( _gfx, 18,
                    _drawCount % ( ( Sprite2 )_backGroundImage ).sprite.getFrameCount( 18 ), 160,
                    35, 0, 0, 0 );
            }
        }

        if ( _scroll != 8 )
        {
            if ( ( isKeyDown( 2304 ) ) )
            {
                ( ( Sprite2 )_backGroundImage ).sprite.drawFrame( _gfx, 17, 0, 160,
                    209, 0, 0, 0 );
            }
            else
            {
                ( ( Sprite2 )_backGroundImage ).sprite.drawFrame( _gfx, 17,
                    _drawCount % ( ( Sprite2 )_backGroundImage ).sprite.getFrameCount( 17 ), 160,
                    209, 0, 0, 0 );
            }
        }
    }

    private static void drawPromptScreen()
    {
        // The background is drawn only on a full-repaint request, and this method does not clear
        // _autoScrollX. The text and both option rows are drawn every frame.
        if ( _autoScrollX )
        {
            if ( _screenState == 6 )
                drawBackground();
            else if ( ( _screenState == 11 ) || ( _screenState == 18 ) )
                drawClearScreen();
            else if ( _screenState == 16 )
                drawBackground();
        }

        _spriteDisplay2.setStyle( 0 );
        _spriteDisplay2.drawTextWrapped( _gfx, getString( _menuSelection ),
            160, 96, 300, 33 );

        _highlightFrame = bounceValue( _highlightFrame, 55, 20 );

        // There are two options, strings 1031 and 1032, at y 108 and 124. _actionIndex marks the
        // highlighted one.
        for ( int i = 0; i < 2; i++ )
        {
            fillRect( _gfx, 0, 108 + i * 16 - 7, 320, 14, 0, 20 );

            if ( i == _actionIndex )
            {
                fillRect( _gfx, 0, 108 + i * 16 - 7, 320, 14, 16411947,
                        _highlightFrame );
            }

            _spriteDisplay2.drawTextAligned( _gfx,
                    getString( 1031 + i ), 160, 108 + i * 16, 3 );
        }
    }

    private static void unlockAndStart()
    {
        boolean success = false;
        int sku = 0;

        // Keys are tested in this order, and only the first pressed one picks the sku. With none
        // pressed the sku stays 0 and is still requested.
        if ( ( wasKeyPressed( 1028 ) ) )
            sku = 21;
        else if ( ( wasKeyPressed( 2304 ) ) )
            sku = 32;
        else if ( ( wasKeyPressed( 4112 ) ) )
            sku = 23;
        else if ( ( wasKeyPressed( 8256 ) ) )
            sku = 24;
        else if ( ( wasKeyPressed( 65536 ) ) )
            sku = 26;
        else if ( ( wasKeyPressed( 49184 ) ) )
            sku = 25;

        try
        {
            // Only a true result moves to screen 6. A false result or an exception leaves the
            // screen as it is.
            if ( ( success = Vas.reqSKU( sku ) ) )
                setScreen( 6 );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    // Record layout: 7 single-byte settings, 9 little-endian ints, one byte, one int (48 bytes)
    private static void saveProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "mum", true );

            int k = 0;

            _recordBuf[ k++ ] = ( byte ) ( ( _settingsFlag ) ? 1 : 0 );
            _recordBuf[ k++ ] = ( byte ) ( ( _vibrateToggle ) ? 1 : 0 );
            // _backupGameState keeps its sign through the byte cast, so -1 survives. loadProgress
            // reads it back without masking.
            _recordBuf[ k++ ] = ( byte ) ( _backupGameState );
            _recordBuf[ k++ ] = ( byte ) ( _menus_select );
            _recordBuf[ k++ ] = ( byte ) ( ( _autoScrollY ) ? 1 : 0 );
            _recordBuf[ k++ ] = ( byte ) ( _currentBufferIndex );
            _recordBuf[ k++ ] = ( byte ) ( ( soundEnabled ) ? 1 : 0 );

            // Each int is stored low byte first, and loadProgress reassembles it the same way.
            for ( int j = 0; j < 9; j++ )
            {
                _recordBuf[ k++ ] = ( byte ) ( _maxLoad[ j ] );
                _recordBuf[ k++ ] = ( byte ) ( _maxLoad[ j ] >> 8 & 255 );
                _recordBuf[ k++ ] = ( byte ) ( _maxLoad[ j ] >> 16 & 255 );
                _recordBuf[ k++ ] = ( byte ) ( _maxLoad[ j ] >> 24 );
            }

            // _scrollIndex sits at offset 43 and _currentLevel at 44 to 47. These are the fixed
            // offsets loadProgress reads when tailOnly is set.
            _recordBuf[ k++ ] = ( byte ) ( _scrollIndex );

            _recordBuf[ k++ ] = ( byte ) ( _currentLevel );
            _recordBuf[ k++ ] = ( byte ) ( _currentLevel >> 8 & 255 );
            _recordBuf[ k++ ] = ( byte ) ( _currentLevel >> 16 & 255 );
            _recordBuf[ k ] = ( byte ) ( _currentLevel >> 24 );

            // Record 1 must already exist; loadProgress creates it on an empty store. Any failure
            // is swallowed, so a lost save goes unnoticed.
            store.setRecord( 1, _recordBuf, 0, 48 );
        }
        catch ( Exception _ex )
        {
        }
    }

    private static void loadProgress( boolean tailOnly )
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "mum", true );

            if ( store != null && store.getNumRecords() > 0 )
            {
                store.getRecord( 1, _recordBuf, 0 );

                int k = 0;

                // tailOnly restores only _scrollIndex and _currentLevel, leaving the settings and
                // scores untouched.
                if ( tailOnly )
                {
                    _scrollIndex = _recordBuf[ 43 ] & 255;
                    _currentLevel = ( _recordBuf[ 44 ] & 255 ) + ( ( _recordBuf[ 45 ] & 255 ) << 8 )
                            + ( ( _recordBuf[ 46 ] & 255 ) << 16 )
                            + ( ( _recordBuf[ 47 ] & 255 ) << 24 );

                }
                else
                {
                    // Fields are read in the order saveProgress writes them, and all byte fields
                    // except _backupGameState are masked to 0..255. This branch stops after the
                    // scores, so bytes 43 to 47 are read only with tailOnly.
                    _settingsFlag = ( _recordBuf[ k++ ] & 255 ) != 0;
                    _vibrateToggle = ( _recordBuf[ k++ ] & 255 ) != 0;
                    _backupGameState = _recordBuf[ k++ ];
                    _menus_select = _recordBuf[ k++ ] & 255;
                    _autoScrollY = ( _recordBuf[ k++ ] & 255 ) != 0;
                    _currentBufferIndex = _recordBuf[ k++ ] & 255;
                    soundEnabled = ( _recordBuf[ k++ ] & 255 ) != 0;

                    for ( int j = 0; j < 9; j++ )
                    {
                        _maxLoad[ j ] = ( _recordBuf[ k++ ] & 255 )
                                + ( ( _recordBuf[ k++ ] & 255 ) << 8 )
                                + ( ( _recordBuf[ k++ ] & 255 ) << 16 )
                                + ( ( _recordBuf[ k++ ] & 255 ) << 24 );
                    }

                }

            }
            else
            {
                // An empty store gets the current buffer as its first record. RMS numbers that
                // record 1, so later setRecord(1) calls have a target.
                store.addRecord( _recordBuf, 0, 48 );
            }

            store.closeRecordStore();
        }
        catch ( Exception _ex )
        {
        }
    }

    private static void resetGame()
    {
        // _afterLoadState is lowered only while hasPending() holds and the value is positive, so
        // this step never takes it below zero.
        if ( hasPending() && ( _afterLoadState > 0 ) )
            --_afterLoadState;

        // -1 matches neither isMenuState nor isGameOver.
        _backupGameState = -1;
        _scrollIndex = 0;
        _currentLevel = 0;
        _currentBufferIndex = 0;
        _menus_select = 1;
        _autoScrollY = false;

        for ( int j = 0; j < _maxLoad.length; j++ )
        {
            _maxLoad[ j ] = 0;
        }

        soundEnabled = true;
    }

    /**
     * Same as resetGame, except that _autoScrollY is left unchanged.
     */
    private static void resetSession()
    {
        if ( hasPending() && ( _afterLoadState > 0 ) )
            --_afterLoadState;

        _backupGameState = -1;
        _scrollIndex = 0;
        _currentLevel = 0;
        _currentBufferIndex = 0;
        _menus_select = 1;

        for ( int i = 0; i < _maxLoad.length; i++ )
        {
            _maxLoad[ i ] = 0;
        }

        soundEnabled = true;
    }

    public static final boolean isGameOver()
    {
        if ( 6 == _backupGameState )
            return true;

        return false;
    }

    // Draws thick lines on the wrapping 352x264 back buffer, repeating them across the wrap edges
    static void drawLineSprite( int startX, int startY, int endX, int endY, int speedLines, int color )
    {
        // Positions are 8.8 fixed point, hence the >> 8. Integer division snaps a non-negative
        // position down to a multiple of 22.
        int viewX = ( _playerX / 22 ) * 22;
        int viewY = ( _playerY / 22 ) * 22;

        int x1 = ( startX >> 8 ) - viewX;
        int y1 = ( startY >> 8 ) - viewY;

        // margin and vertical are where the view origin lands inside the 352x264 buffer. For
        // example, _playerX 400 gives viewX 396 and margin 396 % 352 = 44.
        int margin = viewX % ( 64 * 5 + 32 );
        int vertical = viewY % ( 48 * 5 + 24 );

        x1 += margin;
        y1 += vertical;

        int x2 = x1 + ( endX - startX >> 8 );
        int y2 = y1 + ( endY - startY >> 8 );

        _backBuffer.setColor( color );
        _backBuffer.setClip( margin, vertical, 64 * 5 + 32 - margin, 48 * 5 + 24 - vertical );

        // Thickness comes from repeating the line, shifted 1 px right and half a pixel down per
        // pass.
        for ( int i = 0; i < speedLines; i++ )
        {
            _backBuffer.drawLine( x1 + i, y1 + i / 2, x2 + i, y2 + i / 2 );
        }

        // The part beyond the right edge is drawn again 352 px to the left, in the strip left of
        // margin.
        if ( x1 > 64 * 5 + 32 - margin || x2 > 64 * 5 + 32 - margin )
        {
            _backBuffer.setClip( 0, vertical, margin, 48 * 5 + 24 - vertical );

            for ( int i = 0; i < speedLines; i++ )
            {
                _backBuffer.drawLine( x1 + i - 64 * 5 - 32, y1 + i / 2, x2 + i - 64 * 5 - 32, y2 + i / 2 );
            }

            // A line past both edges also gets a corner copy shifted left by 352 and up by 264.
            if ( y1 > 48 * 5 + 24 - vertical || y2 > 48 * 5 + 24 - vertical )
            {
                _backBuffer.setClip( 0, 0, margin, vertical );

                for ( int i = 0; i < speedLines; i++ )
                {
                    _backBuffer.drawLine( x1 + i - 64 * 5 - 32, y1 + i / 2 - 48 * 5 - 24, x2 + i - 64 * 5 - 32, y2 + i / 2 - 48 * 5 - 24 );
                }
            }
        }

        // A line past the bottom edge gets a copy 264 px up, in the band above vertical.
        if ( y1 > 48 * 5 + 24 - vertical || y2 > 48 * 5 + 24 - vertical )
        {
            _backBuffer.setClip( margin, 0, 64 * 5 + 32 - margin, vertical );

            for ( int i = 0; i < speedLines; i++ )
            {
                _backBuffer.drawLine( x1 + i, y1 + i / 2 - 48 * 5 - 24, x2 + i, y2
                        + i / 2 - 48 * 5 - 24 );
            }
        }
        // The full-buffer clip is restored for later drawing.
        _backBuffer.setClip( 0, 0, 64 * 5 + 32, 48 * 5 + 24 );
    }

    // Values from 10000 up get their digits grouped in threes
    private static String formatNumber( int value )
    {
        // For example, 1234567 gives "1 234 567", -12345 gives "-12 345", and 9999 stays "9999".
        String separator = " ";
        String result = "";
        int abs = value;
        if ( value <= 0 )
            abs = -abs;

        if ( abs < 10000 )
        {
            String text = "" + abs;
            if ( value < 0 )
                text = "-" + text;
            return text;
        }

        int digits = 0;
        do
        {
            // A separator goes in before every fourth digit, counted from the right.
            if ( digits == 3 )
            {
                result = separator + result;
                digits = 0;
            }
            result = "" + abs % 10 + result;
            digits++;
        }
        while ( ( abs /= 10 ) > 0 );

        if ( value < 0 )
            result = "-" + result;
        return result;
    }

    private static void loadSounds()
    {
        try
        {
            // Resource layout: one unsigned count byte, then for each sound an int length and that
            // many bytes. readInt makes these lengths big-endian, unlike the ints in the save
            // record.
            DataInputStream stream = new DataInputStream( openResourceStream( "/sound" ) );
            int count = stream.readUnsignedByte();
            _players = new Player[ count ];
            _soundData = new byte[ count ][];

            for ( int i = 0; i < count; i++ )
            {
                int length = stream.readInt();
                _soundData[ i ] = new byte[ length ];
                stream.read( _soundData[ i ], 0, length );
            }
            stream.close();

            // Only some of the sounds get a player up front
            for ( int i = 0; i < count; i++ )
            {
                // Players are made for indices 12, 14, 15, 17 and 18. Other slots of _players stay
                // null while their bytes stay in _soundData.
                if ( i == 15 || i == 18 || i == 14 || i == -1 || i == 17 || i == 12 )
                {
                    ByteArrayInputStream input = new ByteArrayInputStream( _soundData[ i ] );
                    _players[ i ] = Manager.createPlayer( input, "audio/x-wav" );
                }
            }
        }
        catch ( Exception ex )
        {
            // A failure part way leaves the sounds read so far in place and the remaining slots
            // null.
            ex.printStackTrace();
        }
    }
}
