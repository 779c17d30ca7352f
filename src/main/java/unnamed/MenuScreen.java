/*
 * Runs the game's front end as one state machine on the shared BaseScreen.canvas. It covers staged
 * loading, timed splash images, a title screen, the main menu, settings, two text-entry lists,
 * confirmation dialogs and a two-slider point allocation screen. Before isReady reports true,
 * update advances loading one step at a time. After that, update applies any transition that
 * requestState queued in nextState, running exit cleanup for the old state and entry setup for the
 * new one, then ticks timers and animations. setInput turns key bits and soft-key codes into
 * selection moves, commands and new requests, and paint draws the current state. The static panel
 * fields written by the layout helpers carry geometry to the drawing helpers that run after them
 * in the same frame.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * States used here: 4 and 12 the Gfx entry list, 5 a dialog, 6 to 8 timed splash images, 9 the
 * title, 10 the main menu, 11 settings, 13 and 14 canvas-drawn item pages, 15 the level list, 16 a
 * totals summary, 18 the overlay screen, 19 the list that starts or resumes a scene, 20 point
 * allocation and 21 a two-entry list; state 2 hands over to canvas.showScene.
 */
final class MenuScreen extends BaseScreen {

    /**
     * Starts with no queued transition (nextState -1) and no fade target. State 0 has no paint,
     * input or update case, so after loading nothing happens until a transition is applied.
     */
    public MenuScreen(GameCanvas canvas, int startState) {
        super(canvas, startState);
        timer = 0;
        state = 0;
        subState = 0;
        pendingMenu = 0;
        selectedIndex = 0;
        nextState = -1;
        dialogKind = 0;
        keyHandled = false;
        optionIndex = 0;
        remaining = 0;
        sliderB = 0;
        sliderA = 0;
        leftEnabled = false;
        rightEnabled = false;
    }

    /**
     * Restarts loading at progress 0 and begins a fade-in over a full-screen overlay; update then
     * advances progress step by step.
     */
    public final void enter() {
        progress = 0;
        GameCanvas canvas = BaseScreen.canvas;
        canvas.saveProgress();
        canvas.setFadeSpeed(0x40404);
        canvas.setOverlayColor(0, ((Displayable) (canvas)).getWidth(), ((Displayable) (canvas)).getHeight());
        canvas.fadeIn();
    }

    /**
     * Builds entries only once, one MenuItem per Gfx text index up to canvas.headerVersion, so
     * later visits reuse the array. The selection is re-read from Gfx.getStartIndex on every call,
     * so the list opens on the current entry.
     */
    private void loadMenuItems() {
        if (entries == null) {
            int count = BaseScreen.canvas.headerVersion;
            MenuItem[] items = new MenuItem[count];
            for (int i = 0; i < count; i++)
                items[i] = Gfx.loadText(i, null);
            entries = items;
        }
        selectedIndex = Gfx.getStartIndex();
    }

    public final void onExit() {
    }

    /**
     * Stops sound, then releases the engine and resources through resetCanvas.
     */
    public final void reset() {
        BaseScreen.canvas.stopSound();
        resetCanvas();
    }

    /**
     * Static, so it can run without a MenuScreen instance; the arguments to unloadResources are
     * passed as they stand.
     */
    public static void resetCanvas() {
        BaseScreen.canvas.stopEngine();
        BaseScreen.canvas.unloadResources(2, 0x8000000);
    }

    /**
     * Clears the whole canvas with fill colour 0; most menu states call this first so the previous
     * frame does not show through.
     */
    private static void drawBackground(Graphics graphics) {
        BaseScreen.canvas.getRenderer().setFillColor(graphics, 0);
        graphics.fillRect(0, 0, ((Displayable) (BaseScreen.canvas)).getWidth(),
                ((Displayable) (BaseScreen.canvas)).getHeight());
    }

    /**
     * Draws the loading view until isReady reports true, otherwise the view for state. Any
     * exception while drawing is swallowed, so a failing call only leaves that frame incomplete.
     */
    public final void paint(Graphics graphics) {
        try {
            if (!isReady()) {
                GameCanvas canvas = BaseScreen.canvas;
                canvas.getRenderer().setFillColor(graphics, 0);
                graphics.fillRect(0, 0, ((Displayable) (canvas)).getWidth(), ((Displayable) (canvas)).getHeight());
                // While canvas.firstLoad is set, the splash is drawn with the current progress
                // instead of the bar; update clears the flag when loading completes.
                if (canvas.firstLoad) {
                    canvas.renderSplashScreen(graphics, progress);
                    return;
                }
                // loading progress bar
                int width = ((Displayable) (canvas)).getWidth();
                // barWidth equals the screen width, so barX works out to (width - width) >> 1 = 0.
                int barWidth = width;
                int barX = width - barWidth >> 1;
                // Places the bar three quarters down the screen plus 10; with a half height of 160
                // that is 160 + 80 + 10 = 250.
                int barY = canvas.getHalfHeight() + (canvas.getHalfHeight() >> 1) + 10;
                // Scales progress 0..100 to the bar length; at progress 45 on a 240 wide bar it is
                // 45 * 240 / 100 = 108 pixels.
                int filled = progress * barWidth / 100;
                canvas.getRenderer().setFillColor(graphics, 1);
                // A one-pixel line runs the full bar width one row down, then the filled part is
                // drawn 3 pixels tall over it.
                graphics.drawLine(barX, barY + 1, barX + barWidth, barY + 1);
                canvas.getRenderer().setFillColor(graphics, 5);
                graphics.fillRect(barX, barY, filled, 3);
                // The loading label sits 20 pixels above the bar's row, at the horizontal centre.
                canvas.drawLoadingLabel(canvas.getHalfWidth(), canvas.getHalfHeight() + (canvas.getHalfHeight() >> 1) - 10, 1);
                return;
            }
            GameCanvas canvas = BaseScreen.canvas;
            switch (state) {
                case 4:
                    drawBackground(graphics);
                    drawMenuList(graphics, true);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                case 5:
                    drawBackground(graphics);
                    // Dialog 1 skips the tiled backdrop because it can be shown from the loading
                    // sequence, before state 10 has ever created backgroundTile.
                    if (dialogKind != 1)
                        drawTiledBackground(graphics, true, true);
                    drawPopupFrame(graphics);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                // States 6, 7 and 8 each show one centred sprite on black; the timing that moves
                // between them is in update.
                case 6: {
                    Renderer renderer = canvas.getRenderer();
                    renderer.setFillColor(graphics, 0);
                    graphics.fillRect(0, 0, ((Displayable) (canvas)).getWidth(), ((Displayable) (canvas)).getHeight());
                    renderer.drawSprite(graphics, 71, 0, canvas.getHalfWidth(), canvas.getHalfHeight());
                    return;
                }

                case 7: {
                    Renderer renderer = canvas.getRenderer();
                    renderer.setFillColor(graphics, 0);
                    graphics.fillRect(0, 0, ((Displayable) (canvas)).getWidth(), ((Displayable) (canvas)).getHeight());
                    renderer.drawSprite(graphics, 76, 0, canvas.getHalfWidth(), canvas.getHalfHeight());
                    return;
                }

                case 8: {
                    Renderer renderer = canvas.getRenderer();
                    renderer.setFillColor(graphics, 0);
                    graphics.fillRect(0, 0, ((Displayable) (canvas)).getWidth(), ((Displayable) (canvas)).getHeight());
                    renderer.drawSprite(graphics, 72, 0, canvas.getHalfWidth(), canvas.getHalfHeight());
                    return;
                }

                case 9: {
                    Renderer renderer = BaseScreen.canvas.getRenderer();
                    GameCanvas screen = BaseScreen.canvas;
                    graphics.fillRect(0, 0, ((Displayable) (screen)).getWidth(),
                            ((Displayable) (screen)).getHeight());
                    // The title sprite is drawn from the top-left corner. Prompt text 18 is drawn
                    // only while the low ten bits of timer are below 512, so it shows for the
                    // first half of every 1024 units. For example it is visible at timer 1500
                    // (1500 & 1023 = 476) and hidden at 2000 (976).
                    renderer.drawSprite(graphics, 73, 0, 0, 0);
                    // blinking prompt
                    if ((timer & 0x3ff) < 512)
                        screen.drawTextAt(18, screen.getHalfWidth(),
                                ((Displayable) (screen)).getHeight() - 8, 3);
                    return;
                }

                case 10:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    // The main menu is drawn at listX/listY, which leaving the title screen resets
                    // to the saved 40, 100.
                    drawItems(graphics, menuItems, 500, false, false);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                case 11:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    // Settings list: entries whose toggle bit is set show an on/off text after the
                    // label.
                    drawItemsWithToggles(graphics, menuItems, false, false);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                case 12:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    // The same entries as state 4, but left-aligned at a fixed position over the
                    // tiled backdrop instead of centred in a panel.
                    drawMenuList(graphics, false);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                case 13:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    // States 13 and 14 draw whatever page the last showMenuItem call prepared on
                    // the canvas.
                    BaseScreen.canvas.drawMenuItem(graphics);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                case 14:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    BaseScreen.canvas.drawMenuItem(graphics);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                case 15:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    // Level list; drawList pins the list position to 40, 100 before drawing.
                    drawList(graphics, menuItems);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                // Totals summary: a heading, then coin, gem and lives rows lineHeight apart, each
                // with its value drawn as a label near the right edge.
                case 16: {
                    drawBackground(graphics);
                    GameCanvas screen = BaseScreen.canvas;
                    drawTopBar(graphics);
                    int lineHeight = Gfx.getRowHeight() + 10;
                    // textX is recomputed from whatever panel geometry the previous layout call
                    // left in the static fields.
                    textX = (panelWidth >> 1) + panelX;
                    // valueX works out to the screen width minus 25, e.g. 215 on a 240 wide
                    // screen.
                    int valueX = 10 + ((Displayable) (screen)).getWidth() - 30 - 5;
                    screen.drawTextAt(69, screen.getHalfWidth(), 70, 17);
                    int rowY = lineHeight + 70;
                    screen.drawTextAt(75, 15, rowY, 20);
                    screen.drawLabel(String.valueOf(ChoiceScreen.coins), valueX, rowY, 24);
                    rowY += lineHeight;
                    screen.drawTextAt(144, 15, rowY, 20);
                    screen.drawLabel(String.valueOf(ChoiceScreen.gems), valueX, rowY, 24);
                    // The lives row is left out when ChoiceScreen.livesDisabled() is true, so the
                    // block is two or three rows tall.
                    if (!ChoiceScreen.livesDisabled()) {
                        rowY += lineHeight;
                        screen.drawTextAt(145, 15, rowY, 20);
                        screen.drawLabel(String.valueOf(ChoiceScreen.lives), valueX, rowY, 24);
                    }
                    // Soft keys are set again on every frame, with the same pair that
                    // requestState(16) sets: no back code and 16 for confirm.
                    screen.setSoftKeyStates(0, 16);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;
                }

                // State 18 draws nothing of its own; the overlay screen paints the whole frame.
                case 18:
                    BaseScreen.canvas.overlayScreen.paint(graphics);
                    return;

                case 19:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    drawList(graphics, menuItems);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                // Point allocation: a heading, the count of spare points, then two rows, each with
                // a label showing its value and a five-segment slider.
                case 20: {
                    drawBackground(graphics);
                    GameCanvas screen = GameCanvas.getInstance();
                    Renderer renderer = screen.getRenderer();
                    drawTopBar(graphics);
                    // Overwrites the shared panel geometry: 13 pixel side margins, top at 88 and a
                    // height that leaves 39 pixels at the bottom.
                    panelY = 88;
                    panelX = 13;
                    panelHeight = ((Displayable) (screen)).getHeight() - 8 - 3 - 28;
                    panelWidth = ((Displayable) (screen)).getWidth() - 26;
                    int width = ((Displayable) (screen)).getWidth();
                    // sliderWidth equals panelWidth, so sliderX resolves to panelX and both
                    // sliders span the panel.
                    int sliderWidth = panelWidth;
                    int left = panelX;
                    int sliderX = panelX + panelWidth - sliderWidth;
                    int rowY = panelY;
                    screen.drawTextAt(140, screen.getHalfWidth(), rowY, 17);
                    rowY += 20;
                    screen.drawTextAt(141, left, rowY, 6);
                    // The icon follows the label with a 10 pixel gap, and the spare-point count
                    // sits 20 pixels right of the icon.
                    int iconX = left + GameCanvas.measureText(141) + 10;
                    renderer.drawSprite(graphics, 180, 0, iconX, rowY);
                    screen.drawLabel(new StringBuffer().append("-  ").append(remaining).toString(), iconX + 20, rowY, 6);
                    rowY += 15;
                    // The row matching optionIndex gets a 32 pixel band in colour 9. Its
                    // description is wrapped to the panel width for the drawMeasured call after
                    // both rows.
                    boolean firstSelected = optionIndex == 0;
                    if (firstSelected) {
                        renderer.setFillColor(graphics, 9);
                        graphics.fillRect(0, rowY, width, 32);
                        MenuItem label = GameCanvas.getTextItem(135);
                        label.setText(new StringBuffer().append(" : ").append(String.valueOf(sliderA)).toString());
                        screen.drawTextBuffer(label, left, rowY + 3, 20);
                        screen.wrapText(143, panelWidth);
                    } else {
                        MenuItem label = GameCanvas.getTextItem(135);
                        label.setText(new StringBuffer().append(" : ").append(String.valueOf(sliderA)).toString());
                        screen.drawTextBuffer(label, left, rowY + 3, 20);
                    }
                    // The first slider compares sliderA with GameCanvas.bestTime, drawing the
                    // committed part in colour 10 and the points added on top in colour 11.
                    drawSlider(graphics, sliderX, rowY + 15, sliderWidth, 10, GameCanvas.bestTime, sliderA, 30, 5, firstSelected, 10, 11);
                    rowY += 45;
                    boolean secondSelected = optionIndex == 1;
                    if (secondSelected) {
                        renderer.setFillColor(graphics, 9);
                        graphics.fillRect(0, rowY, width, 32);
                        MenuItem label = GameCanvas.getTextItem(136);
                        label.setText(new StringBuffer().append(" : ").append(String.valueOf(sliderB)).toString());
                        screen.drawTextBuffer(label, left, rowY + 3, 20);
                        screen.wrapText(142, panelWidth);
                    } else {
                        MenuItem label = GameCanvas.getTextItem(136);
                        label.setText(new StringBuffer().append(" : ").append(String.valueOf(sliderB)).toString());
                        screen.drawTextBuffer(label, left, rowY + 3, 20);
                    }
                    // The second slider compares sliderB with GameCanvas.highScore, using colours
                    // 12 and 17.
                    drawSlider(graphics, sliderX, rowY + 15, sliderWidth, 10, GameCanvas.highScore, sliderB, 30, 5, secondSelected, 12, 17);
                    rowY += 45;
                    // Draws the wrapped description of the highlighted row, centred below both
                    // sliders.
                    screen.flushText(0);
                    screen.drawMeasured(screen.getHalfWidth(), rowY, 3);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    break;
                }

                case 21:
                    drawBackground(graphics);
                    drawTiledBackground(graphics, true, true);
                    drawList(graphics, menuItems);
                    BaseScreen.canvas.drawSoftKeys(graphics);
                    return;

                default:
                    break;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Handles one input event: type carries key bits and keyCode a soft-key code. Events are
     * ignored during loading and while the canvas is fading. The exception is a finished fade with
     * a pendingMenu queued, which switches to that state and consumes the event.
     */
    public final void setInput(int type, int keyCode) {
        if (!isReady()) {
            return;
        }
        GameCanvas canvas = BaseScreen.canvas;
        // Completes the hand-off started by setPendingMenu. The queued state is requested and the
        // screen fades back in. The soft keys are then blanked, overriding what requestState just
        // set; update's entry code sets them again for states 4 and 10.
        if (!canvas.isFading() && canvas.isFadeDone() && pendingMenu != 0) {
            requestState(pendingMenu);
            canvas.fadeIn();
            pendingMenu = 0;
            canvas.setSoftKeyStates(0, 0);
            return;
        }
        if (canvas.isFading())
            return;
        switch (state) {
            // States 4 and 12 share the Gfx entry list: confirming in 4 opens dialog 1, confirming
            // in 12 returns to settings.
            case 4:
            case 12:
                // Back reapplies the fonts for the stored setting, which changes only on confirm,
                // then leaves through goBack.
                if (keyCode == 4) {
                    GameCanvas.resetKeyDetail();
                    GameCanvas.setupFonts(canvas.getStoredSetting());
                    goBack();
                    return;
                }
                // 0x1020 is the confirm key mask, and its decimal form 4128 is what clearKeyState
                // receives. The same pairing holds below for 0x2004 and 8196, 0x4100 and 16640,
                // 0x8010 and 32784, and 0x10040 and 65600.
                if (keyCode == 16 || (type & 0x1020) != 0) {
                    GameCanvas.clearKeyState(4128);
                    canvas.setStoredSetting((byte) selectedIndex);
                    Gfx.setCursor(selectedIndex);
                    if (state == 12) {
                        GameCanvas.setupFonts(Gfx.getStartIndex());
                        requestState(11);
                    } else {
                        showDialog(1);
                    }
                    // Waits 100 ms, then wipes the key detail, the key state and the canvas key
                    // count. Settings are saved so the chosen entry persists.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception) {
                    }
                    GameCanvas.resetKeyDetail();
                    GameCanvas.resetKeyState();
                    canvas.keyCount = 0;
                    BaseScreen.canvas.saveSettings();
                    return;
                }
                // Moving back from index 0 wraps to the last entry, headerVersion - 1; moving
                // forward past the last entry wraps to 0. Each move passes the new index to
                // Gfx.setCursor.
                if ((type & 0x2004) != 0) {
                    GameCanvas.clearKeyState(8196);
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = canvas.headerVersion - 1;
                    Gfx.setCursor(selectedIndex);
                    return;
                }
                if ((type & 0x4100) != 0) {
                    GameCanvas.clearKeyState(16640);
                    selectedIndex++;
                    if (selectedIndex >= canvas.headerVersion)
                        selectedIndex = 0;
                    Gfx.setCursor(selectedIndex);
                }
                return;

            // Soft key 128 or the confirm mask answers yes (keyAction 1), and soft key 256 answers
            // no. keyCode 4 also counts as no, but only for dialog 2. Until an answer arrives
            // keyHandled stays false and the event does nothing.
            case 5:
                if (keyCode == 128 || (type & 0x1020) != 0) {
                    keyAction = 1;
                    keyHandled = true;
                } else
                    if (keyCode == 256 || dialogKind == 2 && keyCode == 4) {
                        keyAction = 0;
                        keyHandled = true;
                    }
                if (keyHandled)
                    switch (dialogKind) {
                        // Dialog 1 turns the canvas engine on for yes and off for no, then starts
                        // the splash sequence at state 6.
                        case 1:
                            if (keyAction == 1)
                                canvas.getEngine().setEnabled(true);
                            else
                                if (keyAction == 0)
                                    canvas.getEngine().setEnabled(false);
                            requestState(6);
                            return;

                        // Dialog 2: yes stops the game loop through GameCanvas.stopRunning, no
                        // returns to the main menu.
                        case 2:
                            if (keyAction == 1) {
                                GameCanvas.stopRunning();
                                return;
                            }
                            if (keyAction == 0)
                                requestState(10);
                            break;

                        // Dialog 3: yes clears the canvas fields and saves progress; either answer
                        // returns to settings.
                        case 3:
                            if (keyAction == 1) {
                                canvas.resetFields();
                                canvas.saveProgress();
                            }
                            requestState(11);
                            return;

                        // Dialog 4: yes sets frameCounter 1, discards saved progress, selects
                        // index 0 and hands over to scene state 2; no returns to the list of state
                        // 19.
                        case 4:
                            if (keyAction == 1) {
                                BaseScreen.canvas.frameCounter = 1;
                                canvas.resetFields();
                                BaseScreen.canvas.setProgress(0);
                                canvas.saveProgress();
                                BaseScreen.canvas.setSelectedIndex(0);
                                subState = 2;
                                requestState(2);
                                return;
                            }
                            if (keyAction == 0) {
                                requestState(19);
                                return;
                            }
                            break;

                        // Dialog 5 commits the allocation: the spare points become
                        // GameCanvas.currency, and the slider values replace highScore and
                        // bestTime before the scene starts at the saved progress. No returns to
                        // state 20, whose entry code reloads all three from GameCanvas and so
                        // drops the uncommitted changes.
                        case 5:
                            if (keyAction == 1) {
                                GameCanvas.currency = remaining;
                                GameCanvas.highScore = sliderB;
                                GameCanvas.bestTime = sliderA;
                                BaseScreen.canvas.setSelectedIndex(BaseScreen.canvas.getProgress());
                                subState = 2;
                                requestState(2);
                                canvas.saveProgress();
                                return;
                            }
                            if (keyAction == 0) {
                                requestState(20);
                                return;
                            }
                            break;

                        default:
                            break;
                    }
                return;

            // Title screen: any input moves to the main menu except soft key 4, and an event with
            // type and keyCode both 0 is ignored. listX/listY are reset from the saved position
            // first.
            case 9:
                if (keyCode != 4 && (type != 0 || keyCode != 0)) {
                    GameCanvas.resetKeyDetail();
                    GameCanvas.clearKeyState(type);
                    listX = savedX;
                    listY = savedY;
                    requestState(10);
                }
                return;

            case 10:
                handleButtons(type, keyCode);
                return;

            case 11:
                handleButtons(type, keyCode);
                return;

            // After its list handling, state 21 continues into the code shared with 13 and 14, so
            // its events also reach the back check and handleNavKey.
            case 21:
                handleButtons(type, keyCode);
                // fall through
            case 13:
            case 14:
                // Back from 14 returns to the list of state 21 that opened it; back from 13
                // returns to the main menu.
                if (keyCode == 4) {
                    if (state == 14) {
                        requestState(21);
                        return;
                    }
                    requestState(10);
                    return;
                }
                BaseScreen.canvas.handleNavKey(type);
                return;

            // Level list: soft key 64 or 4 goes back, confirm starts the selected level through
            // handleCommand, and the two movement masks step the selection with wrap-around.
            case 15:
                if (keyCode == 64 || keyCode == 4) {
                    GameCanvas.resetKeyDetail();
                    goBack();
                }
                if (keyCode == 16 || (type & 0x1020) != 0) {
                    GameCanvas.resetKeyDetail();
                    GameCanvas.clearKeyState(4128);
                    // menuItems[4 + menuItems[3]] is the text id at the selected position; for the
                    // level list, handleCommand ignores it and uses slot 3 directly.
                    handleCommand(menuItems[4 + menuItems[3]]);
                } else
                    if ((type & 0x2004) != 0) {
                        GameCanvas.clearKeyState(8196);
                        selectPrevious(menuItems);
                    } else
                        if ((type & 0x4100) != 0) {
                            GameCanvas.clearKeyState(16640);
                            selectNext(menuItems);
                        }
                return;

            // Summary: confirm stops sound, then goes to point allocation when frameCounter is 1
            // and the canvas reports its last item is not selected; otherwise it goes to the level
            // list.
            case 16:
                if (keyCode == 16 || (type & 0x1020) != 0) {
                    BaseScreen.canvas.stopSound();
                    GameCanvas.resetKeyDetail();
                    GameCanvas.clearKeyState(type);
                    if (BaseScreen.canvas.frameCounter == 1 && !BaseScreen.canvas.isLastItemSelected()) {
                        requestState(20);
                        return;
                    }
                    requestState(15);
                }
                return;

            // The last key the canvas saw is forwarded to the overlay once, then cleared so it is
            // not delivered twice.
            case 18:
                if (BaseScreen.canvas.lastKey != 0) {
                    BaseScreen.canvas.overlayScreen.select(BaseScreen.canvas.lastKey);
                    BaseScreen.canvas.lastKey = 0;
                    return;
                }
                break;

            case 19:
                handleButtons(type, keyCode);
                return;

            // Any key other than confirm edits the sliders; confirm opens dialog 5 to commit them.
            case 20:
                if (keyCode != 16 && (type & 0x1020) == 0) {
                    if ((type & 0x2004) != 0) {
                        // Wraps between the two rows: from 0, --optionIndex is -1 and (-1 + 2) % 2
                        // = 1; from 1 it gives (0 + 2) % 2 = 0.
                        optionIndex = (--optionIndex + 2) % 2;
                        GameCanvas.clearKeyState(8196);
                        return;
                    }
                    if ((type & 0x4100) != 0) {
                        optionIndex = ++optionIndex % 2;
                        GameCanvas.clearKeyState(16640);
                        return;
                    }
                    // Lowering a slider returns one point to remaining, but never goes below the
                    // value already in GameCanvas, so only points added during this visit can be
                    // taken back.
                    if ((type & 0x8010) != 0) {
                        switch (optionIndex) {
                            case 0:
                                if (sliderA > GameCanvas.bestTime) {
                                    sliderA--;
                                    remaining++;
                                    leftArrow.playAnim(184, false);
                                }
                                break;

                            case 1:
                                if (sliderB > GameCanvas.highScore) {
                                    sliderB--;
                                    remaining++;
                                    leftArrow.playAnim(184, false);
                                }
                                break;

                            default:
                                break;
                        }
                        GameCanvas.clearKeyState(32784);
                        return;
                    }
                    // Raising a slider needs a spare point and stops at 30, the full scale of the
                    // five six-point segments that drawSlider shows.
                    if ((type & 0x10040) != 0) {
                        switch (optionIndex) {
                            case 0:
                                if (remaining > 0 && sliderA < 30) {
                                    sliderA++;
                                    remaining--;
                                    rightArrow.playAnim(185, false);
                                }
                                break;

                            case 1:
                                if (remaining > 0 && sliderB < 30) {
                                    sliderB++;
                                    remaining--;
                                    rightArrow.playAnim(185, false);
                                }
                                break;

                            default:
                                break;
                        }
                        GameCanvas.clearKeyState(65600);
                    }
                    break;
                }
                GameCanvas.resetKeyDetail();
                GameCanvas.clearKeyState(type);
                showDialog(5);
                return;

            default:
                break;
        }
    }

    /**
     * Per-tick logic. Before isReady reports true, it runs one loading step each time delayTicks
     * has run down. After that, it applies a queued transition and then advances the current
     * state's timers and animations. Exceptions are swallowed as in paint.
     */
    public final void update(int elapsed) {
        try {
            if (!isReady()) {
                GameCanvas canvas = BaseScreen.canvas;
                // A step runs only once the countdown has expired. Each step that leaves progress
                // below 100 resets delayTicks to 64, so steps are at least 64 units of elapsed
                // time apart.
                if (delayTicks <= 0 && progress < 100) {
                    // Stage order: 0 to 10 count up one per step; the step to 12 resets choices if
                    // the scene changed; 15 to 40 load intro sprites; 50 to 80 are single jumps;
                    // 80 to 99 walk GameCanvas.loadTable; the final step finishes loading.
                    if (progress < 10)
                        progress++;
                    else
                        if (progress < 12) {
                            if (GameCanvas.sceneChanged) {
                                ChoiceScreen.resetChoices();
                                GameCanvas.sceneChanged = false;
                            }
                            progress = 12;
                        } else
                            if (progress < 15) {
                                // With introPending set, each sprite stage from 15 to 40 repeats
                                // until loadSprite reports success. Without it, the renderer is
                                // set up once and the later sprite stages pass straight through.
                                canvas.showMoreGames();
                                if (canvas.introPending) {
                                    if (canvas.getRenderer().loadSprite(canvas.getResources(), 17))
                                        progress = 15;
                                } else {
                                    canvas.getRenderer().setup(canvas.getResources(), 1065185);
                                    progress = 15;
                                }
                            } else
                                if (progress < 20) {
                                    if (canvas.introPending) {
                                        if (canvas.getRenderer().loadSprite(canvas.getResources(), 40))
                                            progress = 20;
                                    } else
                                        progress = 20;
                                } else
                                    if (progress < 30) {
                                        if (canvas.introPending) {
                                            if (canvas.getRenderer().loadSprite(canvas.getResources(), 19))
                                                progress = 30;
                                        } else
                                            progress = 30;
                                    } else
                                        if (progress < 40) {
                                            if (canvas.introPending) {
                                                if (canvas.getRenderer().loadSprite(canvas.getResources(), 53))
                                                    progress = 40;
                                            } else
                                                progress = 40;
                                        } else
                                            if (progress < 50)
                                                progress = 50;
                                            else
                                                if (progress < 60)
                                                    progress = 60;
                                                else
                                                    if (progress < 70)
                                                        progress = 70;
                                                    else
                                                        if (progress < 80)
                                                            progress = 80;
                                                        else
                                                            if (progress < 99) {
                                                                // load at most one pending resource per step
                                                                int loadedCount = 0;
                                                                // loadTable holds pairs of resource id and flags.
                                                                // Only entries with flag bit 2 are loaded; the
                                                                // others are passed without counting, so one step
                                                                // may skip several entries but loads at most one
                                                                // sprite. A failed load breaks out with loadIndex
                                                                // unchanged, so the same entry is retried on the
                                                                // next step.
                                                                while (loadedCount < 1 && loadIndex < GameCanvas.loadTableCount) {
                                                                    int entry = loadIndex << 1;
                                                                    int resourceId = GameCanvas.loadTable[entry];
                                                                    int flags = GameCanvas.loadTable[entry + 1];
                                                                    if ((flags & 2) != 0) {
                                                                        if (canvas.getRenderer().loadSprite(canvas.getResources(), resourceId)) {
                                                                            loadedCount++;
                                                                        } else {
                                                                            break;
                                                                        }
                                                                    }
                                                                    loadIndex++;
                                                                    // Maps the table position into 80..99: with 10
                                                                    // entries and loadIndex 5 it is 80 + 95 / 10 = 89.
                                                                    // After the last entry it reaches 99, which sends
                                                                    // the next step to the finishing branch.
                                                                    progress = 80 + 19 * loadIndex / GameCanvas.loadTableCount;
                                                                }
                                                            } else {
                                                                // Finishing step: sounds are loaded, then the first
                                                                // state is queued. startState -1 selects the default
                                                                // path: dialog 1 when introPending is set, otherwise
                                                                // a fade to the main menu. Any other startState is
                                                                // faded to directly.
                                                                BaseScreen.canvas.loadSounds(2052);
                                                                if (startState == -1) {
                                                                    if (canvas.introPending)
                                                                        showDialog(1);
                                                                    else
                                                                        setPendingMenu(10);
                                                                } else
                                                                    setPendingMenu(startState);
                                                                // Clearing firstLoad and setting loaded ends the
                                                                // loading views. At progress 100, delayTicks is
                                                                // parked at Integer.MAX_VALUE so no further step
                                                                // runs.
                                                                canvas.firstLoad = false;
                                                                progress = 100;
                                                                loaded = true;
                                                                canvas.setOverlayColor(0, ((Displayable) (canvas)).getWidth(),
                                                                        ((Displayable) (canvas)).getHeight());
                                                                canvas.fadeIn();
                                                            }
                    if (progress < 100) {
                        delayTicks = 64;
                        return;
                    }
                    delayTicks = Integer.MAX_VALUE;
                    return;
                }
                delayTicks -= elapsed;
                return;
            }
            // Applies a transition queued by requestState. Key state is reset so the key that
            // caused the transition is not seen again by the new state.
            if (nextState != -1 && state != nextState) {
                GameCanvas canvas = BaseScreen.canvas;
                int previous = state;
                state = nextState;
                nextState = -1;
                GameCanvas.resetKeyState();
                GameCanvas.resetKeyDetail();
                // Exit cleanup: leaving the title resets the list position, unloads sprite 53 and
                // restores the fade speed saved on entry. Leaving a splash state unloads the
                // sprites named for it.
                if (previous == 9) {
                    listX = savedX;
                    listY = savedY;
                    canvas.getRenderer().unloadSprite(53);
                    BaseScreen.canvas.setFadeSpeed(savedFadeSpeed);
                } else
                    if (previous == 6) {
                        canvas.getRenderer().unloadSprite(32);
                        canvas.getRenderer().unloadSprite(17);
                    } else
                        if (previous == 7)
                            canvas.getRenderer().unloadSprite(40);
                        else
                            if (previous == 8)
                                canvas.getRenderer().unloadSprite(19);
                switch (state) {
                    case 1:
                        canvas.setSoftKeyStates(0, 0);
                        break;

                    // State 2 has no paint or input case here; the canvas shows scene subState.
                    case 2:
                        canvas.showScene(subState);
                        break;

                    case 4:
                        loadMenuItems();
                        canvas.setSoftKeyStates(0, 16);
                        break;

                    case 6:
                    case 7:
                    case 8:
                        timer = 0;
                        break;

                    // Title entry saves the current fade speed and switches to 0x20202. It also
                    // builds the main menu ahead of time, which is why state 10 skips rebuilding
                    // it when it follows state 9.
                    case 9:
                        savedFadeSpeed = BaseScreen.canvas.getFadeSpeed();
                        BaseScreen.canvas.setFadeSpeed(0x20202);
                        savedX = 40;
                        savedY = 100;
                        buildMainMenu();
                        BaseScreen.canvas.playSound(10, -1);
                        break;

                    // Starts sound 10 only if it is not already playing, so it continues from the
                    // title. A new animated backgroundTile is created on every entry.
                    case 10: {
                        if (!BaseScreen.canvas.getEngine().isPlaying(10))
                            BaseScreen.canvas.playSound(10, -1);
                        backgroundTile = new ScrollBar(BaseScreen.canvas.getRenderer());
                        backgroundTile.playAnim(3, true);
                        canvas.setSoftKeyStates(64, 16);
                        if (previous != 9)
                            buildMainMenu();
                        break;
                    }

                    // Settings: three toggle entries with their bit set (29, 30, 31), then 36,
                    // then 34 only when progress is saved. count follows the same test, so the
                    // array holds exactly the appended entries.
                    case 11: {
                        int count = 4;
                        if (BaseScreen.canvas.getProgress() != 0)
                            count++;
                        short[] items = newShortArray(count);
                        setupList(items, 24);
                        appendToggleItem(items, 29, true);
                        appendToggleItem(items, 30, true);
                        appendToggleItem(items, 31, true);
                        appendToggleItem(items, 36, false);
                        if (BaseScreen.canvas.getProgress() != 0)
                            appendToggleItem(items, 34, false);
                        menuItems = items;
                        break;
                    }

                    case 12:
                        loadMenuItems();
                        break;

                    case 13:
                        BaseScreen.canvas.showMenuItem(56, 23);
                        break;

                    // Level list: one entry per unlocked level, with at least one even without
                    // progress. Ids come from the fixed sequence 64, 65, 81 to 85, and positions
                    // past the seventh get no entry. Slot 0 holds the real count, so spare slots
                    // in the array are never read.
                    case 15: {
                        int levelCount = ChoiceScreen.getLevelCount();
                        byte unlocked = BaseScreen.canvas.getProgress() <= 0 ? (byte) 1 : BaseScreen.canvas.getProgress();
                        short[] items = new short[levelCount + 4];
                        setupList(items, 68);
                        for (int i = 0; i < unlocked; i++) {
                            switch (i) {
                                case 0:
                                    appendItem(items, 64);
                                    break;
                                case 1:
                                    appendItem(items, 65);
                                    break;
                                case 2:
                                    appendItem(items, 81);
                                    break;
                                case 3:
                                    appendItem(items, 82);
                                    break;
                                case 4:
                                    appendItem(items, 83);
                                    break;
                                case 5:
                                    appendItem(items, 84);
                                    break;
                                case 6:
                                    appendItem(items, 85);
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuItems = items;
                        items[3] = 0;
                        break;
                    }

                    // Item 20 is added only when saved progress is between 1 and getLevelCount() -
                    // 1; items 21 and 68 are always added. count applies the same test, so every
                    // slot is filled.
                    case 19: {
                        int count = 1;
                        byte savedProgress = BaseScreen.canvas.getProgress();
                        if (savedProgress > 0 && savedProgress < ChoiceScreen.getLevelCount())
                            count++;
                        count++;
                        short[] items = new short[count + 4];
                        setupList(items, 67);
                        if (savedProgress > 0 && savedProgress < ChoiceScreen.getLevelCount())
                            appendItem(items, 20);
                        appendItem(items, 21);
                        appendItem(items, 68);
                        menuItems = items;
                    }
                    // fall through
                    case 20: {
                        // Reached directly or by falling through from state 19. It copies
                        // currency, highScore and bestTime into the working fields and creates
                        // fresh arrow animations, so each visit starts from the committed values.
                        Renderer renderer = BaseScreen.canvas.getRenderer();
                        remaining = GameCanvas.getCurrency();
                        sliderB = GameCanvas.highScore;
                        sliderA = GameCanvas.bestTime;
                        leftArrow = new ScrollBar(renderer);
                        rightArrow = new ScrollBar(renderer);
                        leftArrow.playAnim(184, false);
                        rightArrow.playAnim(185, false);
                        break;
                    }

                    case 21: {
                        short[] items = newShortArray(2);
                        setupList(items, 25);
                        appendItem(items, 27);
                        appendItem(items, 28);
                        menuItems = items;
                        break;
                    }

                    default:
                        break;
                }
            }
            GameCanvas canvas = BaseScreen.canvas;
            switch (state) {
                // The dialog backdrop animates only when it is drawn (not for dialog 1) and only
                // once backgroundTile exists.
                case 5:
                    if (dialogKind != 1 && backgroundTile != null) {
                        backgroundTile.update(elapsed);
                        return;
                    }
                    break;

                // Each of 6, 7 and 8 starts timer at 0 on entry and, after more than 3000 units,
                // fades to the next, ending at the title. State 6 also clears introPending.
                // setPendingMenu is called every tick past the limit, but it only starts a
                // fade-out when none is running.
                case 6:
                    canvas.introPending = false;
                    timer += elapsed;
                    if (timer > 3000) {
                        setPendingMenu(7);
                        return;
                    }
                    break;

                case 7:
                    timer += elapsed;
                    if (timer > 3000) {
                        setPendingMenu(8);
                        return;
                    }
                    break;

                case 8:
                    timer += elapsed;
                    if (timer > 3000) {
                        setPendingMenu(9);
                        return;
                    }
                    break;

                // The title's timer only drives the blinking prompt in paint.
                case 9:
                    timer += elapsed;
                    return;

                // Keeps the backdrop animating and restarts sound 10 whenever it has stopped.
                case 10:
                    backgroundTile.update(elapsed);
                    if (!BaseScreen.canvas.getEngine().isPlaying(10)) {
                        BaseScreen.canvas.playSound(10, -1);
                        return;
                    }
                    break;

                case 11:
                case 12:
                case 15:
                case 19:
                case 21:
                    if (backgroundTile != null) {
                        backgroundTile.update(elapsed);
                        return;
                    }
                    break;

                // States 13 and 14 pass elapsed time on to the canvas page through
                // handleSelectKey.
                case 13:
                case 14:
                    if (backgroundTile != null)
                        backgroundTile.update(elapsed);
                    BaseScreen.canvas.handleSelectKey(elapsed);
                    return;

                // Stays in 18 while the overlay reports itself active, advancing it each tick, and
                // returns to the main menu once it is done.
                case 18:
                    if (BaseScreen.canvas.overlayScreen.isActive()) {
                        BaseScreen.canvas.overlayScreen.advance();
                        return;
                    }
                    requestState(10);
                    return;

                // Recomputes which arrows paint for the highlighted row: left when the slider is
                // above its committed value, right when a point is spare and the slider is below
                // 30. For example, bestTime 10, sliderA 12 and remaining 0 show only the left
                // arrow.
                case 20:
                    leftArrow.update(elapsed);
                    rightArrow.update(elapsed);
                    switch (optionIndex) {
                        case 0:
                            if (sliderA <= GameCanvas.bestTime)
                                leftEnabled = false;
                            else
                                leftEnabled = true;
                            if (remaining > 0 && sliderA < 30) {
                                rightEnabled = true;
                                return;
                            }
                            rightEnabled = false;
                            return;

                        case 1:
                            if (sliderB <= GameCanvas.highScore)
                                leftEnabled = false;
                            else
                                leftEnabled = true;
                            if (remaining > 0 && sliderB < 30) {
                                rightEnabled = true;
                                return;
                            }
                            rightEnabled = false;
                            return;

                        default:
                            return;
                    }

                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Queues a transition for the next update and sets the soft keys for the target at once. A
     * request for the current state is dropped, and a second request before update runs replaces
     * the first. The first argument to setSoftKeyStates is the back code setInput checks for that
     * state and the second is the confirm code, e.g. 256 and 128 for the dialog. States with no
     * case get 0, 0.
     */
    private void requestState(int target) {
        if (state == target)
            return;
        nextState = target;
        GameCanvas canvas = BaseScreen.canvas;
        int j = 0;
        int k = 0;
        switch (nextState) {
            case 4:
                j = 16;
                k = 0;
                break;

            case 5:
                j = 128;
                k = 256;
                break;

            case 9:
                j = 16;
                k = 64;
                break;

            case 10:
                j = 16;
                k = 64;
                break;

            case 11:
                j = 16;
                k = 4;
                break;

            case 12:
                j = 16;
                k = 4;
                break;

            case 13:
                j = 0;
                k = 4;
                break;

            case 14:
                j = 0;
                k = 4;
                break;

            case 15:
                j = 16;
                k = 4;
                break;

            case 16:
                j = 16;
                k = 0;
                break;

            case 19:
                j = 16;
                k = 4;
                break;

            case 20:
                j = 16;
                k = 0;
                break;

            case 21:
                j = 16;
                k = 4;
                break;

            default:
                break;
        }
        canvas.setSoftKeyStates(k, j);
    }

    /**
     * Sets the dialog title id, wraps the body text to getDialogWidth and records the kind that
     * the dialog handler in setInput switches on, then queues state 5. keyHandled is cleared so no
     * earlier answer carries over. An unknown op returns before touching any state.
     */
    private void showDialog(int op) {
        GameCanvas canvas = GameCanvas.getInstance();
        int dialogMaxWidth = getDialogWidth();
        switch (op) {
            case 1:
                // Clears introPending, the flag that made the loading path choose this dialog.
                canvas.introPending = false;
                textId = 39;
                canvas.wrapText(40, dialogMaxWidth);
                break;

            case 2:
                textId = 42;
                canvas.wrapText(45, dialogMaxWidth);
                break;

            case 3:
                textId = 34;
                canvas.wrapText(35, dialogMaxWidth);
                break;

            case 4:
                textId = 37;
                canvas.wrapText(38, dialogMaxWidth);
                break;

            case 5:
                textId = 139;
                canvas.wrapText(138, dialogMaxWidth);
                break;

            default:
                return;
        }
        dialogKind = op;
        requestState(5);
        keyHandled = false;
    }

    /**
     * Body wrap width: the screen width less 18 per side for the frame and 12 more per side, i.e.
     * width - 60, so 180 on a 240 wide screen.
     */
    public static int getDialogWidth() {
        return ((Displayable) (GameCanvas.getInstance())).getWidth() - 18 * 2 + 12 * -2;
    }

    /**
     * Sizes the frame to the wrapped text, 11 pixels per line plus 5, centres it through
     * drawCenteredPanel and draws the text at the middle of the content area. With 3 lines on a
     * 240x320 screen the panel top is 119, contentY 136 and contentHeight 64, so the text centre
     * lands at 136 + 32 = 168.
     */
    private static void drawPopupFrame(Graphics graphics) {
        GameCanvas canvas = GameCanvas.getInstance();
        int width = ((Displayable) (GameCanvas.getInstance())).getWidth() - 18 * 2;
        int height = 5 + (11 * canvas.getLineCount());
        drawCenteredPanel(graphics, textId, height, width, true);
        int i = contentY + (contentHeight >> 1);
        canvas.flushText(0);
        canvas.drawMeasured(textX, i, 3);
    }

    /**
     * Draws the same frame with text as its title around the text currently wrapped on the canvas.
     */
    public static void drawPopup(Graphics graphics, int text) {
        textId = text;
        drawPopupFrame(graphics);
    }

    /**
     * Fills the band between the top bar (sprite 5 height) and the bottom bar (sprite 4 height)
     * with the animated backgroundTile, tiles both bars across the width and puts sprite 0 at the
     * top centre. It dereferences the static backgroundTile, which exists only after state 10 has
     * been entered.
     */
    private static void drawTiledBackground(Graphics graphics, boolean topTiles, boolean bottomBar) {
        GameCanvas canvas = GameCanvas.getInstance();
        Renderer renderer = canvas.getRenderer();
        int width = ((Displayable) (canvas)).getWidth();
        int height = ((Displayable) (canvas)).getHeight();
        int topHeight = renderer.getSpriteHeight(5, 0);
        int tileWidth = renderer.getSpriteWidth(3, 0);
        int tileHeight = renderer.getSpriteHeight(3, 0);
        int barWidth = renderer.getSpriteWidth(4, 0);
        int bottomHeight = renderer.getSpriteHeight(4, 0);
        // Tiles step by tileWidth while x is below the width, so the last column can extend past
        // the right edge.
        for (int x = 0; x < width; x += tileWidth) {
            for (int y = topHeight; y < height - bottomHeight; y += tileHeight)
                backgroundTile.draw(graphics, x, y);
        }

        for (int x = 0; x < width; x += barWidth) {
            renderer.drawSprite(graphics, 5, 0, x, 0);
            renderer.drawSprite(graphics, 4, 0, x, height - bottomHeight);
        }

        renderer.drawSprite(graphics, 0, 0, canvas.getHalfWidth(), 0);
    }

    /**
     * Draws only the top bar and sprite 0, without the tiled middle or the bottom bar, for screens
     * that draw their own content below.
     */
    private static void drawTopBar(Graphics graphics) {
        GameCanvas canvas = GameCanvas.getInstance();
        Renderer context = canvas.getRenderer();
        int width = ((Displayable) (canvas)).getWidth();
        int tileWidth = context.getSpriteWidth(4, 0);
        for (int k = 0; k < width; k += tileWidth)
            context.drawSprite(graphics, 5, 0, k, 0);

        context.drawSprite(graphics, 0, 0, canvas.getHalfWidth(), 0);
    }

    /**
     * Sets the shared panel geometry from the top and three insets. When textId is non-zero, it
     * draws the title 16 pixels below the top with separator lines at both edges, reserving 16 + 1
     * pixels above the content and 2 below it. Helpers read contentY, contentHeight, textX and
     * panelX afterwards, so this must run before them in the same paint. Example: top 119 and
     * insets of 18 on a 240x320 screen give a 204x82 panel, textX 120, contentY 136 and
     * contentHeight 64.
     */
    public static void layoutPanel(Graphics graphics, int textId, int top, int rightInset, int bottomInset, int leftInset,
            boolean clearBackground) {
        GameCanvas canvas = GameCanvas.getInstance();
        Renderer renderer = canvas.getRenderer();
        panelY = top;
        panelX = leftInset;
        panelHeight = (((Displayable) (canvas)).getHeight() - top) - bottomInset;
        panelWidth = (((Displayable) (canvas)).getWidth() - rightInset) - leftInset;
        textX = (panelWidth >> 1) + panelX;
        if (clearBackground) {
            renderer.setFillColor(graphics, 0);
            graphics.fillRect(0, panelY, ((Displayable) (canvas)).getWidth(), panelHeight);
        }
        if (textId != 0) {
            canvas.drawTextAt(textId, textX, panelY + 16, 33);
            renderer.setFillColor(graphics, 7);
            graphics.drawLine(0, panelY, ((Displayable) (canvas)).getWidth(), panelY);
            // (panelY + panelHeight) - 2 + 1 is the row just above the panel's bottom edge.
            graphics.drawLine(0, (panelY + panelHeight) - 2 + 1, ((Displayable) (canvas)).getWidth(), (panelY + panelHeight) - 2 + 1);
            contentY = panelY + 16 + 1;
            contentHeight = (panelHeight - 16) - 2;
            return;
        } else {
            contentY = panelY;
            contentHeight = panelHeight;
            return;
        }
    }

    /**
     * The same geometry as layoutPanel with fixed 13 pixel side margins, but nothing is drawn, for
     * callers that only need contentY and contentHeight.
     */
    public static void setPanelLayout(int titleId, int top, int rightInset, int bottomInset) {
        GameCanvas canvas = GameCanvas.getInstance();
        panelY = top;
        panelX = 13;
        panelHeight = (canvas.getHeight() - top) - bottomInset;
        panelWidth = canvas.getWidth() - 13 - 13;
        textX = (panelWidth >> 1) + panelX;
        if (titleId != 0) {
            contentY = panelY + 16 + 1;
            contentHeight = (panelHeight - 16) - 2;
            return;
        } else {
            contentY = panelY;
            contentHeight = panelHeight;
            return;
        }
    }

    /**
     * Top and bottom insets are each half of what is left after subtracting 25 and height + 18
     * from the screen height. layoutPanel measures from the full height, so the panel comes out 25
     * pixels taller than height + 18, plus one when the leftover is odd. For 38 pixels of text on
     * a 320 high screen: (295 - 56) >> 1 = 119 each side, an 82 pixel panel.
     */
    private static void drawCenteredPanel(Graphics graphics, int text, int height, int width, boolean clearBackground) {
        GameCanvas canvas = GameCanvas.getInstance();
        int softkeyHeight = 25;
        int availHeight = canvas.getHeight() - softkeyHeight;
        int totalHeight = height + 16 + 2;
        int top = (availHeight - totalHeight) >> 1;
        int bottom = (availHeight - totalHeight) >> 1;
        int x = (canvas.getWidth() - width) >> 1;
        layoutPanel(graphics, text, top, x, bottom, x, clearBackground);
    }

    /**
     * Converts a position and width into layoutPanel's insets. The right inset is the screen width
     * minus x + width. The bottom inset subtracts top, the box plus 18 and 25 from the height, so
     * the panel ends up boxHeight + 43 tall.
     */
    private static void drawLeftPanel(Graphics graphics, int textId, int x, int top, int boxHeight, int width, boolean clearBackground) {
        GameCanvas canvas = GameCanvas.getInstance();
        int softkeyHeight = 25;
        int bottom = (canvas.getHeight() - softkeyHeight) - top - (boxHeight + 16 + 2);
        layoutPanel(graphics, textId, top, canvas.getWidth() - (x + width), bottom, x, clearBackground);
    }

    /**
     * Draws the Gfx entries with the selected one boxed. The box is the widest entry plus 30, at
     * least 90, and 10 + 12 per entry tall; four entries at most 50 wide give 90 by 58. Centred
     * mode places that box mid-screen through drawLeftPanel. Otherwise the title is drawn at the
     * fixed 40, 100 position and entries are left-aligned.
     */
    private void drawMenuList(Graphics graphics, boolean centerItems) {
        GameCanvas canvas = BaseScreen.canvas;
        MenuItem[] items = entries;
        int count = items.length;
        int maxWidth = 0;
        for (int k = count - 1; k >= 0; k--) {
            int itemWidth = Gfx.measureItem(items[k]);
            if (itemWidth > maxWidth)
                maxWidth = itemWidth;
        }

        maxWidth += 30;
        int boxWidth = maxWidth < 90 ? 90 : maxWidth;
        int boxHeight = 10 + count * 12;
        if (centerItems) {
            int x = (((Displayable) (canvas)).getWidth() - boxWidth) >> 1;
            int y = (((Displayable) (canvas)).getHeight() - boxHeight) >> 1;
            drawLeftPanel(graphics, 36, x, y, boxHeight, boxWidth, false);
        } else {
            // Left-aligned mode writes panelX, panelY, panelHeight and contentY directly, leaving
            // panelWidth and textX from the previous layout.
            panelX = 40;
            panelY = 100;
            panelHeight = ((Displayable) (canvas)).getHeight() - panelY - 28;
            canvas.drawTextAt(36, panelX - 10, panelY + 8, 6);
            contentY = panelY + 16 + 1;
        }
        // Rows start 5 below contentY and are 12 apart; text is drawn 6 below each row top, at the
        // middle of the 13 pixel box drawRoundedBox draws.
        int highlightX = panelX - 4;
        int rowY = contentY + 5;
        int itemX = centerItems ? textX : panelX;
        int anchor = centerItems ? 3 : 6;
        int selected = selectedIndex;

        for (int k = 0; k < count; k++) {
            if (selected == k) {
                // The highlight is 4 pixels wider than the text on each side; when centred, its
                // left edge is the text centre minus half that width.
                int highlightWidth = Gfx.measureItem(items[k]) + 8;
                if (centerItems)
                    highlightX = itemX - (highlightWidth >> 1);
                drawRoundedBox(graphics, highlightX, rowY, highlightWidth, 500);
                canvas.drawTextBuffer(items[k], itemX, rowY + 6, anchor);
            } else {
                canvas.drawTextBuffer(items[k], itemX, rowY + 6, anchor);
            }
            rowY += 12;
        }
    }

    /**
     * Back navigation per state: the title and main menu ask to confirm through dialog 2;
     * settings, the state 19 list and the state 21 list go to the main menu; the level list goes
     * to state 19 and 12 to settings. Other states ignore it.
     */
    private void goBack() {
        switch (state) {
            case 9:
            case 10:
                showDialog(2);
                return;

            case 11:
                requestState(10);
                return;

            case 12:
                requestState(11);
                break;

            case 15:
                GameCanvas.resetKeyDetail();
                requestState(19);
                return;

            case 19:
                GameCanvas.resetKeyDetail();
                requestState(10);
                return;

            case 21:
                GameCanvas.resetKeyDetail();
                requestState(10);
                return;

            default:
                break;
        }
    }

    /**
     * Runs the selected entry's text id as a command for the current list. The ids match the
     * entries built in buildMainMenu, the settings list and the lists of states 19 and 21, so a
     * change to those lists needs the same change here.
     */
    private void handleCommand(int command) {
        switch (state) {
            case 9:
            case 10:
                switch (command) {
                    case 13:
                        showDialog(2);
                        break;

                    case 22:
                        requestState(19);
                        return;

                    case 23:
                        requestState(13);
                        return;

                    case 24:
                        requestState(11);
                        return;

                    case 25:
                        requestState(21);
                        return;

                    case 26:
                        BaseScreen.canvas.stopSound();
                        BaseScreen.canvas.saveSettings();
                        BaseScreen.canvas.saveProgress();
                        // Before the overlay takes over, sound stops, settings and progress are
                        // saved, Gfx is set to layer 12 and the overlay is reset, so state 18
                        // starts from a fresh overlay.
                        Gfx.setLayer(12);
                        BaseScreen.canvas.overlayScreen.reset();
                        requestState(18);
                        return;

                    default:
                        break;
                }
                return;

            case 11:
                switch (command) {
                    case 29:
                        // Flips the engine flag: turning it off stops sound, turning it on plays
                        // sound 8 with argument 1.
                        BaseScreen.canvas.getEngine().setEnabled(!BaseScreen.canvas.getEngine().isEnabled());
                        if (!BaseScreen.canvas.getEngine().isEnabled())
                            BaseScreen.canvas.stopSound();
                        else
                            BaseScreen.canvas.playSound(8, 1);
                        BaseScreen.canvas.saveSettings();
                        break;

                    case 30:
                        // Flips vibration, then calls vibrate(150) and saves.
                        BaseScreen.canvas.setVibrationOn(!BaseScreen.canvas.isVibrationOn());
                        BaseScreen.canvas.vibrate(150);
                        BaseScreen.canvas.saveSettings();
                        break;

                    case 31:
                        BaseScreen.canvas.setSoundOn(!BaseScreen.canvas.isSoundOn());
                        BaseScreen.canvas.saveSettings();
                        break;

                    case 34:
                        showDialog(3);
                        break;

                    case 36:
                        requestState(12);
                        break;

                    default:
                        break;
                }
                // Settings are saved after every settings command, including those that only open
                // a dialog or another list.
                BaseScreen.canvas.saveSettings();
                break;

            // Level list: the selected position itself, not the entry's id, becomes the canvas
            // selection. frameCounter 0 here differs from the 1 set by the state 19 commands,
            // which the summary screen tests.
            case 15:
                BaseScreen.canvas.frameCounter = 0;
                BaseScreen.canvas.setSelectedIndex(menuItems[3]);
                subState = 2;
                requestState(2);
                return;

            case 19:
                switch (command) {
                    // Item 20 resumes at the saved progress. Item 21 starts from index 0, but
                    // first asks through dialog 4 when progress is saved.
                    case 20:
                        BaseScreen.canvas.frameCounter = 1;
                        BaseScreen.canvas.setSelectedIndex(BaseScreen.canvas.getProgress());
                        subState = 2;
                        requestState(2);
                        return;

                    case 21:
                        if (BaseScreen.canvas.getProgress() > 0) {
                            BaseScreen.canvas.frameCounter = 1;
                            showDialog(4);
                            return;
                        }
                        BaseScreen.canvas.frameCounter = 1;
                        BaseScreen.canvas.setSelectedIndex(0);
                        subState = 2;
                        requestState(2);
                        return;

                    case 68:
                        requestState(15);
                        break;

                    default:
                        break;
                }
                return;

            // Both entries prepare a canvas page from a pair of text ids, and any command here
            // then moves to state 14 to show it.
            case 21:
                switch (command) {
                    case 27:
                        BaseScreen.canvas.showMenuItem(57, 27);
                        break;

                    case 28:
                        BaseScreen.canvas.showMenuItem(58, 28);
                        break;

                    default:
                        break;
                }
                requestState(14);
                return;

            default:
                break;
        }
    }

    /**
     * Shared list input: back on soft key 64 or 4, confirm runs the selected entry through
     * handleCommand, and the two movement masks step the selection with wrap-around. Settings are
     * saved on every event only when the state is 11 or 12.
     */
    private void handleButtons(int keys, int softKey) {
        if (state == 11 || state == 12)
            BaseScreen.canvas.saveSettings();
        if (softKey == 64 || softKey == 4) {
            GameCanvas.resetKeyDetail();
            goBack();
        }
        if (softKey == 16 || (keys & 0x1020) != 0) {
            GameCanvas.resetKeyDetail();
            GameCanvas.clearKeyState(4128);
            handleCommand(menuItems[4 + menuItems[3]]);
        } else
            if ((keys & 0x2004) != 0) {
                GameCanvas.clearKeyState(8196);
                selectPrevious(menuItems);
            } else
                if ((keys & 0x4100) != 0) {
                    GameCanvas.clearKeyState(16640);
                    selectNext(menuItems);
                }
    }

    /**
     * Main menu entries in order: 22, 24, 25, then 26 when the overlay offers its option, then 23
     * and 13. i counts the same optional entry, so the array holds exactly the appended items.
     */
    private void buildMainMenu() {
        int i = 5;
        if (BaseScreen.canvas.overlayScreen.hasOption())
            i++;
        short[] items = new short[i + 4];
        setupList(items, 19);
        appendItem(items, 22);
        appendItem(items, 24);
        appendItem(items, 25);
        if (BaseScreen.canvas.overlayScreen.hasOption())
            appendItem(items, 26);
        appendItem(items, 23);
        appendItem(items, 13);
        menuItems = items;
    }

    // list layout: [0] item count, [1] title text, [2] toggle bit mask, [3] selected index, [4..] item texts
    public static short[] newShortArray(int count) {
        // Adds the four header slots, so a list of count entries uses indices 4 to count + 3.
        return new short[count + 4];
    }

    /**
     * Stores the title id and clears the count, selection and toggle mask; it must run before any
     * append so the count starts at 0.
     */
    public static void setupList(short array[], int i) {
        array[1] = (short)i;
        array[0] = 0;
        array[3] = 0;
        array[2] = 0;
    }

    /**
     * Writes the id at slot count + 4, increments the count and clears that position's toggle bit.
     * The array must have been sized for it. 0xffff ^ 1 << count parses as 0xffff ^ (1 << count),
     * since shift binds tighter; count 2 gives 0xfffb.
     */
    public static void appendItem(short array[], int i) {
        short count = array[0];
        array[count + 4] = (short)i;
        array[0]++;
        array[2] &= 0xffff ^ 1 << count;
    }

    /**
     * Like appendItem, but sets the position's bit in slot 2 when state is true;
     * drawItemsWithToggles reads that bit to add the on/off text. Bits follow position, so the
     * third entry uses 1 << 2 = 4.
     */
    public static void appendToggleItem(short array[], int i, boolean state) {
        short count = array[0];
        array[count + 4] = (short)i;
        if (state)
            array[2] |= 1 << count;
        else
            array[2] &= 0xffff ^ 1 << count;
        array[0]++;
    }

    /**
     * Returns the id stored at the selected position.
     */
    public static short getSelectedItem(short array[]) {
        return array[4 + array[3]];
    }

    public static void resetSelection(short array[]) {
        array[3] = 0;
    }

    /**
     * Selects the last position holding id i, searching from the end, or position 0 when the id is
     * absent.
     */
    public static void selectItem(short array[], short i) {
        for (int k = array[0] - 1; k >= 0; k--)
            if (array[k + 4] == i) {
                array[3] = (short)k;
                return;
            }

        array[3] = 0;
    }

    /**
     * Wraps from the last entry to 0, e.g. 4 of 5 gives (4 + 1) % 5 = 0. The list must be
     * non-empty, or the modulo divides by zero.
     */
    public static void selectNext(short array[]) {
        array[3] = (short)((array[3] + 1) % array[0]);
    }

    /**
     * Adds the count before subtracting, so position 0 wraps to the last without going negative:
     * (0 + 5 - 1) % 5 = 4.
     */
    public static void selectPrevious(short array[]) {
        array[3] = (short)((array[3] + array[0] - 1) % array[0]);
    }

    /**
     * Draws a 13 pixel tall rounded outline in colour 8, plus a line at its mid-height from the
     * left screen edge to the box and from the box to the right edge.
     */
    private static void drawRoundedBox(Graphics graphics, int x, int y, int width, int unused) {
        GameCanvas canvas = GameCanvas.getInstance();
        Renderer renderer = canvas.getRenderer();
        renderer.setFillColor(graphics, 8);
        graphics.drawRoundRect(x, y, width, 13, 3, 3);
        graphics.drawLine(0, y + 6, x, y + 6);
        graphics.drawLine(x + width, y + 6, ((Displayable) (canvas)).getWidth(), y + 6);
    }

    /**
     * Resets the static list position to 40, 100 and draws the list without a panel.
     */
    private static void drawList(Graphics graphics, short array[]) {
        listX = 40;
        listY = 100;
        drawItems(graphics, array, 500, false, false);
    }

    /**
     * Draws a list inside a centred panel with its title and a cleared background.
     */
    public static void drawListWithHeader(Graphics graphics, short array[]) {
        drawItems(graphics, array, 500, true, true);
    }

    /**
     * Draws the ids of a short-array list with the selected one boxed. With drawpanel, the panel
     * is half the screen wide and centred, and entries are centred on textX. Otherwise the panel
     * starts at listX, listY and entries are left-aligned at panelX.
     */
    private static void drawItems(Graphics graphics, short array[], int i, boolean drawpanel, boolean clearBackground) {
        GameCanvas canvas = GameCanvas.getInstance();
        short count = array[0];
        int width = ((Displayable) (canvas)).getWidth() >> 1;
        int height = 5 + (count * 12);
        if (drawpanel) {
            drawCenteredPanel(graphics, array[1], height, width, clearBackground);
        } else {
            panelY = listY;
            panelX = listX;
            panelHeight = ((Displayable) (canvas)).getHeight() - panelY - 28;
            if (array[1] != 0) {
                canvas.drawTextAt(array[1], panelX - 10, panelY + 8, 6);
                contentY = panelY + 16 + 1;
            } else {
                contentY = panelY;
            }
        }
        int rowY = contentY + 5;
        int itemX = drawpanel ? textX : panelX;
        int anchor = drawpanel ? 3 : 6;
        short selected = array[3];
        for (int k = 0; k < count; k++) {
            short item = array[k + 4];
            if (selected == k) {
                int boxX;
                // When centred, the box starts half the text width plus 4 left of centre; a 60
                // wide entry at textX 120 gives 120 - 34 = 86 and a 68 wide box.
                if (drawpanel)
                    boxX = itemX - ((GameCanvas.measureText(item) >> 1) + 4);
                else
                    boxX = panelX - 4;
                drawRoundedBox(graphics, boxX, rowY, GameCanvas.measureText(item) + 8, 500);
                canvas.drawTextAt(item, itemX, rowY + 6, anchor);
            } else {
                canvas.drawTextAt(item, itemX, rowY + 6, anchor);
            }
            rowY += 12;
        }
    }

    /**
     * Sizes its box from the widest id as drawMenuList does. Entries with their toggle bit set
     * draw the label and then, 8 pixels later, a state text chosen from the current engine,
     * vibration or sound flag. The argument order differs from drawItems: clearBackground comes
     * before drawpanel.
     */
    public static void drawItemsWithToggles(Graphics graphics, short array[], boolean clearBackground, boolean drawpanel) {
        GameCanvas canvas = GameCanvas.getInstance();
        short count = array[0];
        int maxWidth = 0;
        for (int k = array[0] - 1; k >= 0; k--) {
            int itemWidth = GameCanvas.measureText(array[k + 4]);
            if (itemWidth > maxWidth)
                maxWidth = itemWidth;
        }

        int widest = maxWidth + 30;
        int boxWidth = widest < 90 ? 90 : widest;
        int boxHeight = 5 + (count * 12);
        if (drawpanel) {
            int x = (((Displayable) (canvas)).getWidth() - boxWidth) >> 1;
            int y = (((Displayable) (canvas)).getHeight() - boxHeight) >> 1;
            drawLeftPanel(graphics, array[1], x, y, boxHeight, boxWidth, clearBackground);
        } else {
            panelX = 40;
            panelY = 100;
            panelHeight = ((Displayable) (canvas)).getHeight() - panelY - 28;
            if (array[1] != 0) {
                canvas.drawTextAt(array[1], panelX - 10, panelY + 8, 6);
                contentY = panelY + 16 + 1;
            } else {
                contentY = panelY;
            }
        }
        int itemX = drawpanel ? textX : panelX;
        int anchor = drawpanel ? 3 : 6;
        int rowY = contentY + 5;
        short selected = array[3];

        for (int i = 0; i < count; i++) {
            short item = array[i + 4];
            boolean toggle = (array[2] & 1 << i) != 0;
            int itemWidth = GameCanvas.measureText(item);
            if (!toggle) {
                if (selected == i) {
                    canvas.drawTextAt(item, itemX, rowY + 6, anchor);
                } else {
                    canvas.drawTextAt(item, itemX, rowY + 6, anchor);
                }
            } else {
                // toggle entries show their on/off text after the label
                int stateText;
                // Ids 29, 30 and 31 show text 32 when their flag is on and 33 when it is off; any
                // other toggled id gets -1, which is measured and drawn as it stands.
                switch (item) {
                    case 29:
                        if (canvas.getEngine().isEnabled())
                            stateText = 32;
                        else
                            stateText = 33;
                        break;
                    case 30:
                        if (canvas.isVibrationOn())
                            stateText = 32;
                        else
                            stateText = 33;
                        break;
                    case 31:
                        if (canvas.isSoundOn())
                            stateText = 32;
                        else
                            stateText = 33;
                        break;
                    default:
                        stateText = -1;
                        break;
                }
                // Label and state are laid out as one run. A 50 wide label and 20 wide state give
                // itemWidth 58, place the state 58 past the label's start and make a 78 wide run;
                // centred, the label starts 39 left of itemX.
                itemWidth += 8;
                int stateWidth = GameCanvas.measureText(stateText);
                int labelX = drawpanel ? itemX - (itemWidth + stateWidth >> 1) : itemX;
                int stateX = labelX + itemWidth;
                itemWidth += stateWidth;
                if (selected == i) {
                    canvas.drawTextAt(item, labelX, rowY + 6, 6);
                    canvas.drawTextAt(stateText, stateX, rowY + 6, 6);
                } else {
                    canvas.drawTextAt(item, labelX, rowY + 6, 6);
                    canvas.drawTextAt(stateText, stateX, rowY + 6, 6);
                }
            }
            if (selected == i) {
                int bgX;
                if (drawpanel)
                    bgX = itemX - ((itemWidth >> 1) + 4);
                else
                    bgX = itemX - 4;
                // The highlight adds 4 pixels per side, so the 78 wide run gets an 86 wide box
                // starting 43 left of centre.
                itemWidth += 8;
                drawRoundedBox(graphics, bgX, rowY, itemWidth, 500);
            }
            rowY += 12;
        }
    }

    /**
     * Records the target and starts a fade-out unless one is already running. The switch itself
     * happens in setInput once the fade has finished, which also fades back in and resets
     * pendingMenu to 0.
     */
    private void setPendingMenu(int target) {
        pendingMenu = target;
        if (!BaseScreen.canvas.isFadingOut()) {
            BaseScreen.canvas.setOverlayColor(0, ((Displayable) (BaseScreen.canvas)).getWidth(), ((Displayable) (BaseScreen.canvas)).getHeight());
            BaseScreen.canvas.fadeOut();
        }
    }

    /**
     * Draws one allocation bar. When highlighted, it adds a frame in colour 2 and whichever arrows
     * update enabled. A track in colour 13 is split into five segments: value is drawn in
     * valueColor, then baseValue is painted over it in baseColor, so only the part above the
     * committed value keeps valueColor. Each segment stands for 6 points, for a full scale of 30.
     */
    private void drawSlider(Graphics graphics, int x, int y, int width, int height, int baseValue, int value, int maxValue, int segments, boolean highlighted, int baseColor, int valueColor) {
        GameCanvas canvas = BaseScreen.canvas;
        Renderer renderer = canvas.getRenderer();
        int arrowWidth = renderer.getSpriteWidth(184, 0);
        int frameX = x + arrowWidth;
        // The frame sits between two arrow slots, both as wide as sprite 184.
        int frameWidth = width - (arrowWidth << 1) - 1;
        int fillX = frameX + 2;
        int fillWidth = frameWidth - 3;
        int fillY = y + 2;
        int innerX = fillX + 1;
        int innerWidth = fillWidth - 1;
        int barY = fillY + 1;
        if (highlighted) {
            renderer.setFillColor(graphics, 2);
            graphics.drawRect(frameX, y, frameWidth, 10);
            if (leftEnabled)
                leftArrow.draw(graphics, x, y);
            if (rightEnabled)
                rightArrow.draw(graphics, frameX + frameWidth + 1, y);
        }
        renderer.setFillColor(graphics, 13);
        graphics.fillRect(fillX, fillY, fillWidth, 7);
        // Five segments with four 1 pixel gaps, with margin centring the leftover. Example:
        // innerWidth 189 gives segmentWidth (189 - 4) / 5 = 37 and margin 0; a value of 14 fills
        // two segments and 37 * 2 / 6 = 12 pixels of the third.
        int segmentWidth = (innerWidth - 4) / 5;
        int margin = innerWidth - (segmentWidth * 5 + 4) >> 1;
        // current value, six points per segment
        int segmentX = innerX + margin;
        int fullSegments = value / 6;
        int partialWidth = segmentWidth * (value % 6) / 6;
        for (int segment = 0; segment < 5; segment++) {
            renderer.setFillColor(graphics, 16);
            graphics.fillRect(segmentX, barY, segmentWidth, 5);
            renderer.setFillColor(graphics, valueColor);
            if (fullSegments > segment)
                graphics.fillRect(segmentX, barY, segmentWidth, 5);
            else
                if (fullSegments == segment)
                    graphics.fillRect(segmentX, barY, partialWidth, 5);
            segmentX += segmentWidth + 1;
        }
        // base value drawn over it
        segmentX = innerX + margin;
        // The committed part is drawn the same way; baseValue 10 covers one full segment and 37 *
        // 4 / 6 = 24 pixels of the next.
        int baseSegments = baseValue / 6;
        int basePartialWidth = segmentWidth * (baseValue % 6) / 6;
        for (int segment = 0; segment < 5; segment++) {
            renderer.setFillColor(graphics, baseColor);
            if (baseSegments > segment)
                graphics.fillRect(segmentX, barY, segmentWidth, 5);
            else
                if (baseSegments == segment)
                    graphics.fillRect(segmentX, barY, basePartialWidth, 5);
            segmentX += segmentWidth + 1;
        }
    }

    /**
     * Title id used by drawPopupFrame, set by showDialog and drawPopup.
     */
    private static int textId;
    /**
     * Panel geometry shared by the static layout and drawing helpers. Each layout call overwrites
     * it, and readers get whatever the last writer in the frame left.
     */
    private static int panelY = 0;
    private static int panelX = 0;
    private static int panelHeight = 0;
    private static int panelWidth = 0;
    private static int textX = 0;
    /**
     * Top and height of the area below the panel title, readable from outside after a layout call.
     */
    public static int contentY = 0;
    public static int contentHeight = 0;
    /**
     * Animated backdrop tile, created afresh on each entry to state 10 and null until then.
     */
    private static ScrollBar backgroundTile = null;
    /**
     * List position written back into listX/listY when the title screen is left; set to 40, 100 on
     * entering it.
     */
    private short savedX;
    private short savedY;
    /**
     * Position that drawItems uses when it draws no panel.
     */
    private static int listX;
    private static int listY;
    /**
     * Fade speed in force before the title screen, restored when it is left.
     */
    private int savedFadeSpeed;
    /**
     * Elapsed-time counter for the splash timeouts and the title's blinking prompt.
     */
    private int timer;
    /**
     * Current state; it changes only in update, when nextState is applied.
     */
    private int state;
    /**
     * Scene number handed to canvas.showScene on entering state 2; every path here sets it to 2.
     */
    private int subState;
    /**
     * State to request once the current fade-out ends; 0 means none.
     */
    private int pendingMenu;
    /**
     * Short-array list for the current list state, in the layout described above newShortArray.
     */
    private short menuItems[];
    /**
     * Gfx text entries for states 4 and 12, built on first use.
     */
    private MenuItem entries[];
    /**
     * Cursor into entries, wrapping over headerVersion.
     */
    private int selectedIndex;
    /**
     * Countdown between loading steps.
     */
    private int delayTicks;
    /**
     * Next position in GameCanvas.loadTable, carried across loading steps.
     */
    private int loadIndex;
    /**
     * Transition queued by requestState, -1 when none.
     */
    private int nextState;
    /**
     * Which dialog state 5 is showing, 1 to 5 as numbered in showDialog.
     */
    private int dialogKind;
    /**
     * Set once the current dialog has received a yes or no.
     */
    private boolean keyHandled;
    /**
     * 1 for yes and 0 for no, meaningful only while keyHandled is set.
     */
    private byte keyAction;
    /**
     * Highlighted allocation row, 0 or 1.
     */
    private int optionIndex;
    /**
     * Points still to spend; each raise takes one and each lowering returns one.
     */
    private int remaining;
    /**
     * Working value of the second slider, kept between GameCanvas.highScore and 30 until dialog 5
     * commits it.
     */
    private int sliderB;
    /**
     * Working value of the first slider, kept between GameCanvas.bestTime and 30 until dialog 5
     * commits it.
     */
    private int sliderA;
    /**
     * Arrow animations beside the highlighted slider, recreated on each entry to states 19 and 20.
     */
    private ScrollBar leftArrow;
    private ScrollBar rightArrow;
    /**
     * Which arrows drawSlider paints, recomputed on each tick in state 20.
     */
    private boolean leftEnabled;
    private boolean rightEnabled;
}
