/*
 * Builds and paints the controller hint strip for whichever pad state is active, from spell books,
 * dialogs, bank and GE windows down to free movement in the world. Every draw method resets the
 * shared static buffers and appends entries through add in priority order. It then hands them to
 * paint, which wraps rows across the game width, or to paintLine, which draws one opaque line
 * sized to the height it is given. All strips share the buffers, so each draw gathers and paints
 * before the next one starts. The gathering methods and count, entry, max and lineWidth are also
 * open to callers that inspect or measure a strip without painting it, and overflow keeps the
 * first entry that did not fit.
 */
package orsc.pad;

import java.util.function.ToIntFunction;

import orsc.extras.GeWindow;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * The hint strip: a row of button glyphs, each followed by the action that
 * button performs in the current pad state.
 *
 * <p>Each draw method first gathers its entries into fixed buffers and then
 * paints them. The general strip wraps onto further rows when the screen is
 * too narrow; the bank and GE strips are painted as a single line.
 *
 * <p>Entries name the action, and the glyph shows the button or stick that
 * performs it. Actions that are not available in the current state are left
 * out rather than drawn greyed.
 */
final class PadHints {

    private static final int TOP = 18;            // y of the first strip row
    /**
     * Row r of the wrapped strip has its top at TOP + r * LINE_H, so the second row (r = 1) starts
     * at 36 and its text baseline, 13 lower, sits at 49.
     */
    private static final int LINE_H = 18;         // height of one strip row

    private static final int PANEL = 0x0A0A14;    // strip backdrop
    private static final int TEXT = 0xE8E8E8;     // action text
    /**
     * Fill for the pad cross, the stick ring and the boxes behind printed button names.
     */
    private static final int PAD_COLOUR = 0xBFC6D0;

    private static final int A_COLOUR = 0x3CB44B; // A button ring
    private static final int B_COLOUR = 0xE6194B; // B button ring
    private static final int X_COLOUR = 0x4363D8; // X button ring
    private static final int Y_COLOUR = 0xFFE119; // Y button ring

    /**
     * Glyph kinds stored in kind[]; glyphWidth and one() switch on them, and any other value is
     * measured and drawn like GLYPH_LABEL.
     */
    private static final int GLYPH_FACE = 0;
    private static final int GLYPH_PAD = 1;
    private static final int GLYPH_STICK = 2;
    private static final int GLYPH_LABEL = 3;     // a printed button name

    /**
     * A face or stick glyph is 2 * R wide, 12 pixels, or 10 with R_COMPACT, which is what
     * glyphWidth returns for them.
     */
    private static final int R = 6;               // face/stick glyph radius
    private static final int R_COMPACT = 5;       // the same on a compact line

    /** Smallest height the bank line is squeezed to. */
    static final int BANK_LINE_MIN = 11;
    /** Line height from which glyphs are drawn at full size. */
    static final int FULL_MIN = 17;

    // Fixed buffers, reset by count at the start of each draw.
    private static final int[] kind = new int[13];
    /**
     * Parallel to kind by index: name is the printed button text (null for pad and stick glyphs,
     * which print none), colour is the ring colour read only for face glyphs, and what is the
     * action word.
     */
    private static final String[] name = new String[13];
    private static final int[] colour = new int[13];
    private static final String[] what = new String[13];
    /**
     * Entries 0 to count - 1 are live; every gather sets count to 0 first, so slots past it may
     * hold stale values that are never read.
     */
    private static int count = 0;

    /**
     * Must equal the buffer length; add stops at count == MAX, so no index past 12 is ever written.
     * The world strip's thirteen cues all fit.
     */
    private static final int MAX = 13;    // capacity of the buffers

    /** Longest GE focus label shown in full; longer ones are cut short. */
    static final int GE_WORDS = 24;
    /* The first entry dropped because the strip was full, or null. It is
       recorded and reported once instead of being silently lost. */
    static String overflow = null;

    /**
     * All state is static; no instance is ever made.
     */
    private PadHints() {
    }

    /**
     * Draw the hint strip for the current pad state. Does nothing when no
     * graphics surface is available.
     */
    static void draw(mudclient client, PadWorld world, PadPanel panel,
                     PadFocus focus, boolean pileListOpen) {
        // Each shorter overload passes null for the parameters it lacks: a null quick omits the
        // Quick cue, a null settings skips the settings branch, and a null pile leaves out the
        // pile cues.
        draw(client, world, panel, focus, pileListOpen, null);
    }

    static void draw(mudclient client, PadWorld world, PadPanel panel,
                     PadFocus focus, boolean pileListOpen, PadQuick quick) {
        draw(client, world, panel, focus, pileListOpen, quick, null);
    }

    static void draw(mudclient client, PadWorld world, PadPanel panel,
                     PadFocus focus, boolean pileListOpen, PadQuick quick,
                     PadSettings settings) {
        draw(client, world, panel, focus, pileListOpen, quick, settings, null);
    }

    /** As above, with the pile underfoot: a stack offers its item list,
        and the list states say what the stick and A do there. A null pile
        leaves those cues out. */
    static void draw(mudclient client, PadWorld world, PadPanel panel,
                     PadFocus focus, boolean pileListOpen, PadQuick quick,
                     PadSettings settings, PadPile pile) {
        // Nothing is gathered before this check, so a missing surface leaves count and the buffers
        // as the previous draw left them.
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        // Only count is reset here; overflow is not cleared, so a drop recorded by an earlier
        // strip still holds back a second report.
        count = 0;
        String aim = world.armedSpell();
        // An armed spell takes over the strip unless the pile list is open, in which case the list
        // cues below are shown instead.
        if (aim != null && !pileListOpen) {
            /* While a spell is armed the strip is spell-specific: A casts
               on the selected target, B puts the spell down. */
            add(GLYPH_FACE, "A", A_COLOUR, "Cast " + aim);
            add(GLYPH_LABEL, "LB RB", 0, "Target");
            add(GLYPH_FACE, "B", B_COLOUR, "Put spell down");
            paint(graphics, world);
            return;
        }
        // The branches run in priority order: the pile's item list, then pileListOpen, the
        // settings window, tab 3, the focused inventory and finally the world; only the first that
        // matches contributes entries.
        boolean pileVerbs = pile != null && pile.listOpen();
        if (pileVerbs) {
            add(GLYPH_PAD, null, 0, "Item");
            add(GLYPH_FACE, "A", A_COLOUR, "Take");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (pileListOpen) {
            add(GLYPH_PAD, null, 0, "Move");
            add(GLYPH_FACE, "A", A_COLOUR, "Choose");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (settings != null && settings.settingsOpen(world)) {
            add(GLYPH_LABEL, "D-pad", 0, "Tab");
            if (settings.focused(world)) {
                add(GLYPH_PAD, null, 0, "Row");
                add(GLYPH_FACE, "A", A_COLOUR, "Press");
            }
            add(GLYPH_LABEL, "LT RT", 0, "Tabs");
            add(GLYPH_LABEL, "Sel", 0, "Close");
        } else if (world.uiTab() == PadPanel.TAB_SKILLS) {
            // On sub-tab 0 the pad walks skills and Y switches to Quests; any other sub-tab only
            // offers Y back to Stats.
            if (world.statsSubTab() == 0) {
                add(GLYPH_PAD, null, 0, "Skill");
                add(GLYPH_FACE, "A", A_COLOUR, "Guide");
                add(GLYPH_FACE, "Y", Y_COLOUR, "Quests");
            } else {
                add(GLYPH_FACE, "Y", Y_COLOUR, "Stats");
            }
            add(GLYPH_LABEL, "LT RT", 0, "Tabs");
            add(GLYPH_LABEL, "Sel", 0, "Close");
        } else if (panel.inventoryFocused(world)) {
            add(GLYPH_PAD, null, 0, "Slot");
            add(GLYPH_FACE, "A", A_COLOUR, "Use");
            add(GLYPH_FACE, "Y", Y_COLOUR, "Options");
            add(GLYPH_LABEL, "LT RT", 0, "Tabs");
            add(GLYPH_LABEL, "Sel", 0, "Close");
        } else {
            // This branch can gather up to thirteen cues, as many as MAX, so in combat B and X
            // still follow the focus, chase, Sel, Start and Quick cues.
            add(GLYPH_STICK, null, 0, "Move");
            if (focus.available() > 0) {
                // At a stack A takes and Y opens the list underfoot;
                // otherwise A acts on the focused target.
                boolean stack = pile != null && pile.count() > 1;
                // A pile of more than one item counts as a stack; with three items Y reads
                // "Underfoot (3)". A null pile or a single item keeps the Act and Options wording.
                add(GLYPH_FACE, "A", A_COLOUR, stack ? "Take" : "Act");
                add(GLYPH_FACE, "Y", Y_COLOUR,
                        stack ? "Underfoot (" + pile.count() + ")" : "Options");
                add(GLYPH_LABEL, "RB", 0, "Nearest");
                add(GLYPH_LABEL, "LB", 0, "Any");
            }
            // The RT cue is always added in this branch, with whatever word lockVerb returns.
            add(GLYPH_LABEL, "RT", 0, focus.lockVerb());
            String chase = focus.chaseVerb();
            // A null chase verb leaves out the LT cue entirely.
            if (chase != null) {
                add(GLYPH_LABEL, "LT", 0, chase);
            }
            if (Pad.chasing()) {
                add(GLYPH_LABEL, "", 0, "Chasing");
            }
            add(GLYPH_LABEL, "Sel", 0, "Bag");
            add(GLYPH_LABEL, "Start", 0, "Teleport");
            if (quick != null) {
                add(GLYPH_PAD, null, 0, "Quick");
            }
            // Combat cues are shown only while in combat.
            if (world.inCombat()) {
                add(GLYPH_FACE, "B", B_COLOUR, "Retreat");
                int styleIndex = world.combatStyle();
                // An index outside STYLES, such as -1, falls back to the word "Style" instead of
                // indexing out of bounds.
                String styleWord = (styleIndex >= 0 && styleIndex < PadSpells.STYLES.length)
                        ? PadSpells.STYLES[styleIndex] : "Style";
                add(GLYPH_FACE, "X", X_COLOUR, styleWord);
            }
        }
        paint(graphics, world);
    }

    /** Paint the gathered entries, wrapping onto further rows. Shared by
        every draw method that uses the wrapped strip. */
    private static void paint(MudClientGraphics graphics, PadWorld world) {
        /* Pass 1 measures each entry with this surface's font, so the wrap
           fits the actual game width. */
        int[] width = new int[count];
        for (int i = 0; i < count; i++) {
            // Each entry's width is its glyph, a 3-pixel gap, its text and a 10-pixel trailing
            // gap, the same steps one() advances by, so a measured row and the drawn row end at
            // the same x.
            width[i] = glyphWidth(graphics, i) + 3
                    + graphics.stringWidth(0, what[i]) + 10;
        }
        // rowOf[i] is the zero-based row of entry i and never decreases as i grows, which the
        // row-by-row loop below relies on.
        int[] rowOf = lines(width, world.gameWidth());

        /* Pass 2 draws row by row, each row on its own backdrop sized to
           that row, so a wrapped row covers no more of the view than it
           needs. */
        int i = 0;
        while (i < count) {
            int y = TOP + rowOf[i] * LINE_H;
            // The backdrop is 8 wider than the entries' total: 4 of margin on the left, where x
            // starts, and 4 after the last entry's trailing gap.
            int rowW = 8;
            // j scans ahead to total this row's widths before anything is drawn, while i stays on
            // the row's first entry.
            int j = i;
            while (j < count && rowOf[j] == rowOf[i]) {
                rowW += width[j];
                j++;
            }
            // Alpha 0xBE leaves the backdrop partly see-through, unlike the opaque 0xFF used by
            // paintLine.
            graphics.drawBoxAlpha(0, y, rowW, LINE_H, PANEL, 0xBE);
            int x = 4;
            int row = rowOf[i];
            while (i < count && rowOf[i] == row) {
                // y + 13 is the text baseline inside the LINE_H row; one() returns the x where the
                // next entry starts.
                x = one(graphics, x, y + 13, i);
                i++;
            }
        }
    }

    /**
     * The wrap: which row each entry lands on for a strip ending two
     * pixels from the right edge. The first entry of a row never wraps, so
     * an entry wider than the screen is still placed.
     */
    static int[] lines(int[] width, int gameWidth) {
        int[] row = new int[width.length];
        int x = 4;
        int r = 0;
        for (int i = 0; i < width.length; i++) {
            // x > 4 holds only once an entry is on this row, which is why a row's first entry
            // never wraps. The trailing 10-pixel gap is not counted against the edge: at gameWidth
            // 512 with x = 450, an entry 80 wide ends at 520 > 510 and starts the next row, while
            // one 70 wide ends at 510 and stays.
            if (x > 4 && x + width[i] - 10 > gameWidth - 2) {
                r++;
                x = 4;
            }
            row[i] = r;
            // x advances by the full width, gap included, so the next entry's test starts after
            // it.
            x += width[i];
        }
        return row;
    }

    /** The spell, prayer and summon book strip, including its style and
        D-pad mapping modes. */
    static void drawSpells(mudclient client, PadWorld world, PadSpells spells) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        // Style mode is checked before map mode, and both before the book pages, so only one
        // mode's cues ever appear.
        if (spells.styleMode()) {
            add(GLYPH_PAD, null, 0, "Style");
            add(GLYPH_FACE, "A", A_COLOUR, "Set");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (spells.mapMode()) {
            add(GLYPH_PAD, null, 0, "Slot");
            add(GLYPH_FACE, "A", A_COLOUR, "Map here");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (spells.onSummons()) {
            add(GLYPH_PAD, null, 0, "Summon");
            add(GLYPH_FACE, "A", A_COLOUR, "Select");
            add(GLYPH_LABEL, "LB RB", 0, "Prayers Spells");
            add(GLYPH_FACE, "Y", Y_COLOUR, "Style");
        } else {
            // Prayers and spells share these cues; onPrayers picks the words, including the two
            // other books named by the LB RB cue.
            add(GLYPH_PAD, null, 0, spells.onPrayers() ? "Prayer" : "Spell");
            add(GLYPH_FACE, "A", A_COLOUR, spells.onPrayers() ? "Toggle" : "Select");
            add(GLYPH_FACE, "X", X_COLOUR, "Map to D-pad");
            add(GLYPH_LABEL, "LB RB", 0, spells.onPrayers() ? "Spells Summons" : "Summons Prayers");
            add(GLYPH_FACE, "Y", Y_COLOUR, "Style");
        }
        paint(graphics, world);
    }

    /** The teleport chooser: the pad picks a destination, A teleports,
        B backs out. */
    static void drawTeleport(mudclient client, PadWorld world) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        add(GLYPH_PAD, null, 0, "Choose");
        add(GLYPH_FACE, "A", A_COLOUR, "Teleport");
        add(GLYPH_FACE, "B", B_COLOUR, "Back");
        paint(graphics, world);
    }

    /** The skill guide: the pad scrolls, and also switches tabs when the
        guide has more than one. */
    static void drawSkillGuide(mudclient client, PadWorld world) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        // The pad hint mentions tabs only when skillGuideTabCount is above 1, so a single-tab
        // guide reads just Scroll.
        if (world.skillGuideTabCount() > 1) {
            add(GLYPH_PAD, null, 0, "Tabs / scroll");
        } else {
            add(GLYPH_PAD, null, 0, "Scroll");
        }
        add(GLYPH_FACE, "B", B_COLOUR, "Close");
        paint(graphics, world);
    }

    /** The typed-amount prompt: the amount is typed on the keyboard, and
        B cancels. */
    static void drawAmountPrompt(mudclient client, PadWorld world) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        // No pad glyph here: the amount is typed, so the first entry is the printed label "Keys".
        add(GLYPH_LABEL, "Keys", 0, "Type the amount");
        add(GLYPH_FACE, "B", B_COLOUR, "Cancel");
        paint(graphics, world);
    }

    /** The chat option chooser: the pad picks an option, A says it. */
    static void drawTalk(mudclient client, PadWorld world) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        add(GLYPH_PAD, null, 0, "Choose");
        add(GLYPH_FACE, "A", A_COLOUR, "Say");
        paint(graphics, world);
    }

    /** Shared strip for modals with no controls of their own: A closes. */
    static void drawModal(mudclient client, PadWorld world) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        add(GLYPH_FACE, "A", A_COLOUR, "Close");
        paint(graphics, world);
    }

    /** Shop, trade and duel windows, including their choosing, rules and
        confirm phases. */
    static void drawDialog(mudclient client, PadWorld world, PadDialog dialog) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        count = 0;
        // Read once before the chain: 1 selects the shop cues, and any other value falls to the
        // trade/duel cues, where only 3 changes the words.
        int dialogKind = PadDialog.kindOf(world);
        // choosing and rules come from the PadDialog object, while the confirm screen is read from
        // world through the static confirming check.
        if (dialog.choosing()) {
            add(GLYPH_PAD, null, 0, "Choose");
            add(GLYPH_FACE, "A", A_COLOUR, "Confirm");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (dialog.rules()) {
            add(GLYPH_PAD, null, 0, "Rule");
            add(GLYPH_FACE, "A", A_COLOUR, "Toggle");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (PadDialog.confirming(world)) {
            /* The confirm screen: X confirms until this side has accepted,
               then waits for the other side. */
            add(GLYPH_FACE, "X", X_COLOUR,
                    (world.tradeConfirmOpen() ? world.tradeAccepted()
                            : world.duelAccepted()) ? "Waiting..." : "Confirm");
            // The accept flag used is the trade one when tradeConfirmOpen is true and the duel one
            // otherwise; once it is set X reads Waiting..., and B still offers Decline.
            add(GLYPH_FACE, "B", B_COLOUR, "Decline");
        } else if (dialogKind == PadDialog.SHOP) { // shop
            add(GLYPH_PAD, null, 0, "Item");
            add(GLYPH_LABEL, "LB RB", 0, "Buy/Sell");
            // The shop's A moves a single item, the shopVerb word plus " 1"; Y offers the amount
            // chooser for larger counts.
            add(GLYPH_FACE, "A", A_COLOUR, dialog.shopVerb() + " 1");
            add(GLYPH_FACE, "Y", Y_COLOUR, "Amount");
        } else {
            // trade (2) or duel (3)
            add(GLYPH_PAD, null, 0, "Item");
            add(GLYPH_LABEL, "LB RB", 0, "Side");
            // Kind 3 reads as a duel stake and every other kind as a trade offer.
            add(GLYPH_FACE, "A", A_COLOUR, dialogKind == PadDialog.DUEL ? "Stake/Remove" : "Offer/Remove");
            // X reads Accept until this side's flag is set; kind 2 reads tradeAccepted and every
            // other kind duelAccepted.
            add(GLYPH_FACE, "X", X_COLOUR,
                    (dialogKind == PadDialog.TRADE
                            ? !world.tradeAccepted() : !world.duelAccepted()) ? "Accept" : "Waiting...");
            // The Y Rules cue is added for kind 3 alone.
            if (dialogKind == PadDialog.DUEL) {
                add(GLYPH_FACE, "Y", Y_COLOUR, "Rules");
            }
        }
        paint(graphics, world);
    }

    /** The bank strip: a single line below the bank window. */
    static void drawBank(mudclient client, PadWorld world, PadBank bank) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        // Gather first, then place the line; bankEntries also clears overflow for this strip.
        bankEntries(world, bank);
        // window holds {top, height} for the line.
        int[] window = bankLine(world.gameHeight());
        paintLine(graphics, window[0], window[1], world.gameWidth());
    }

    /** The Grand Exchange strip: a single line just under the GE window. */
    static void drawGe(mudclient client, PadWorld world, PadGe ge) {
        MudClientGraphics graphics = client.getSurface();
        if (graphics == null) {
            return;
        }
        geEntries(ge);
        /* Placed under the window's measured bottom, but kept on screen. */
        int top = Math.min(GeWindow.bottom(client) + 2, world.gameHeight() + 12 - LINE_H);
        paintLine(graphics, top, LINE_H, world.gameWidth());
    }

    /** The GE entries for its current state: letter keyboard, amount
        keypad, confirm prompt, amount entry or the window itself. */
    static void geEntries(PadGe ge) {
        count = 0;
        // Cleared here, unlike in draw, so each GE gather can report its own first dropped entry.
        overflow = null;
        // The letter keyboard wins over the keypad, which wins over the confirm prompt and then
        // the amount entry; the window's own cues appear only when none of these is open.
        if (ge.lettersOpen()) {
            add(GLYPH_PAD, null, 0, "Key");
            String focused = ge.focusedLetter();
            // The focused key's text is matched literally: OK, Del and Spc get their own words,
            // and any other key reads as "Type " followed by it.
            add(GLYPH_FACE, "A", A_COLOUR, "OK".equals(focused) ? "Done"
                    : "Del".equals(focused) ? "Delete"
                    : "Spc".equals(focused) ? "Space"
                    : "Type " + focused);
            add(GLYPH_FACE, "X", X_COLOUR, "Delete");
            add(GLYPH_FACE, "B", B_COLOUR, "Done");
        } else if (ge.keypadShown()) {
            add(GLYPH_PAD, null, 0, "Key");
            String focused = ge.focusedDigit();
            String typed = GeWindow.amountTyped();
            String aWord = "OK";
            // OK with nothing typed shows plain "OK"; with "250" typed it reads "OK 250".
            if ("OK".equals(focused)) {
                if (!typed.isEmpty()) {
                    aWord = "OK " + typed;
                }
            } else {
                aWord = "Del".equals(focused) ? "Delete" : "Type " + focused;
            }
            add(GLYPH_FACE, "A", A_COLOUR, aWord);
            add(GLYPH_FACE, "X", X_COLOUR, "Delete");
            add(GLYPH_FACE, "B", B_COLOUR, "Cancel");
        } else if (GeWindow.confirmOpen()) {
            add(GLYPH_PAD, null, 0, "Choose");
            // A names the focused answer, read from the window itself.
            String right = GeWindow.focusWords();
            // When focusWords returns null the A cue is left out and only Choose and No remain.
            if (right != null) {
                add(GLYPH_FACE, "A", A_COLOUR, right);
            }
            add(GLYPH_FACE, "B", B_COLOUR, "No");
        } else if (GeWindow.amountOpen()) {
            add(GLYPH_LABEL, "Any", 0, "Keypad");
            add(GLYPH_FACE, "B", B_COLOUR, "Cancel");
        } else {
            /* A names the focused button, when there is one. */
            add(GLYPH_PAD, null, 0, "Move");
            String right = GeWindow.focusWords();
            if (right != null) {
                /* Labels longer than GE_WORDS are cut to 22 characters
                   plus two dots. */
                if (right.length() > GE_WORDS) {
                    // The cut keeps the label exactly GE_WORDS long: a 30-character label becomes
                    // its first 22 characters plus "..", 24 in all, while one of 24 or fewer is
                    // kept whole.
                    right = right.substring(0, 22) + "..";
                }
                add(GLYPH_FACE, "A", A_COLOUR, right);
            }
            add(GLYPH_LABEL, "LB RB", 0, "Tabs");
            // The Page and Search cues appear only while GeWindow reports paging or searching as
            // available.
            if (GeWindow.pageable()) {
                add(GLYPH_LABEL, "LT RT", 0, "Page");
            }
            if (GeWindow.searchable()) {
                add(GLYPH_FACE, "Y", Y_COLOUR, "Search");
            }
            // The B word is read from the window as well, so it follows the window's state.
            add(GLYPH_FACE, "B", B_COLOUR, GeWindow.backWords());
        }
    }

    /** The bank line's position at this game height, as
        {lineTop, lineHeight}. The line sits at the bottom of the screen
        and shrinks, down to BANK_LINE_MIN, to fit the space below the
        bank window, never growing past LINE_H. */
    static int[] bankLine(int gameHeight) {
        int bottom = gameHeight + 12;
        // Worked through: gameHeight 334 gives bottom 346; if windowBottom returned 330 the gap of
        // 16 becomes the height and the top is 330; a gap of 5 is raised to 11, top 335,
        // overlapping the window; a gap of 40 is capped at 18, top 328.
        int height = Math.min(LINE_H, Math.max(BANK_LINE_MIN, bottom - PadBank.windowBottom(gameHeight)));
        return new int[] {bottom - height, height};
    }

    /** The bank entries for its current state. */
    static void bankEntries(PadWorld world, PadBank bank) {
        count = 0;
        overflow = null;
        // Sort confirmation overrides every other bank state, followed by the keypad, preset
        // chooser, quantity chooser and the extra page, in that order.
        if (world.bankSortConfirming()) {
            add(GLYPH_FACE, "A", A_COLOUR, "Sort bank");
            add(GLYPH_FACE, "B", B_COLOUR, "Cancel");
        } else if (bank.keypadOpen()) {
            add(GLYPH_PAD, null, 0, "Key");
            String key = bank.focusedKey();
            // On OK the A cue is the bank verb plus the typed amount when it is above zero: 250
            // typed gives the verb followed by " 250", while 0 shows the verb alone.
            add(GLYPH_FACE, "A", A_COLOUR, "OK".equals(key)
                    ? bank.verb() + (bank.typedAmount() > 0 ? " " + bank.typedAmount() : "")
                    : "Del".equals(key) ? "Delete" : "Type " + key);
            add(GLYPH_FACE, "X", X_COLOUR, "Delete");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (bank.choosingPreset()) {
            add(GLYPH_PAD, null, 0, "Preset");
            String what = bank.presetVerb();
            // A null presetVerb leaves out the A cue, so the preset strip may show only Preset and
            // Back.
            if (what != null) {
                add(GLYPH_FACE, "A", A_COLOUR, what);
            }
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (bank.choosingQuantity()) {
            add(GLYPH_PAD, null, 0, "Amount");
            add(GLYPH_FACE, "A", A_COLOUR, "Confirm");
            add(GLYPH_FACE, "B", B_COLOUR, "Back");
        } else if (bank.more()) {
            /* The extra controls page. Each cue names the current state
               of what it toggles. */
            boolean worn = world.bankEquipmentMode();
            /* These controls exist only in the custom bank. */
            if (world.bankCustom()) {
                // The notes cue is hidden while the worn set is shown; otherwise it names the note
                // verb when notes are live, or reads "Notes off".
                if (!worn) {
                    add(GLYPH_LABEL, "LT", 0,
                            bank.notesLive(world) ? "As " + bank.noteVerb(world) : "Notes off");
                }
                /* The worn/bag switch is offered only when the bank has an
                   equipment tab. */
                if (world.bankEquipmentTab()) {
                    // The word is Bag while worn is true and Worn while it is false.
                    add(GLYPH_LABEL, "RT", 0, worn ? "Bag" : "Worn");
                }
                add(GLYPH_LABEL, "L3", 0, "Sort");
                if (PadBank.presetsLive(world)) {
                    add(GLYPH_LABEL, "R3", 0, "Presets");
                }
            }
            // Sel is always on this page, and outside the custom bank it is the only cue.
            add(GLYPH_LABEL, "Sel", 0, "Less");
        } else {
            add(GLYPH_PAD, null, 0, "Slot");
            add(GLYPH_LABEL, "LB RB", 0, "Side");
            /* In the worn set A names its own verb; otherwise it moves
               one item. */
            boolean worn = world.bankEquipmentMode();
            // Two verb overloads are in play: verb(world) in the worn set, and verb() plus " 1"
            // otherwise, so the bag's A cue always names a single-item move.
            add(GLYPH_FACE, "A", A_COLOUR, worn ? bank.verb(world) : bank.verb() + " 1");
            add(GLYPH_FACE, "X", X_COLOUR, bank.depositAllVerb(world));
            /* The amount chooser is not offered in the worn set. */
            if (!worn) {
                add(GLYPH_FACE, "Y", Y_COLOUR, "Amount");
            }
            add(GLYPH_FACE, "B", B_COLOUR, "Close");
            /* The extra controls page exists only in the custom bank. */
            if (world.bankCustom()) {
                add(GLYPH_LABEL, "Sel", 0, "More");
            }
        }
    }

    /**
     * count, entry and max let callers read what the last gather collected, for example after
     * bankEntries or geEntries without painting.
     */
    static int count() {
        return count;
    }

    static String entry(int i) {
        // Formats entry i as its button name and action joined by a space, with "pad" for a null
        // name, the same form add uses for overflow.
        return (name[i] == null ? "pad" : name[i]) + " " + what[i];
    }

    static int max() {
        return MAX;
    }

    /* Width of the gathered entries on a single line, with the text
       measured by the given function; compact lines use smaller glyphs. */
    static int lineWidth(boolean compact, ToIntFunction<String> met) {
        // Mirrors paintLine's measurement, including its 8 pixels of margin, with compact choosing
        // the compact glyph widths and met measuring text, so a line can be sized without a
        // graphics surface.
        int w = 8;
        for (int i = 0; i < count; i++) {
            // These glyph widths must stay equal to glyphWidth's, or this width and the painted
            // one will differ.
            int g = kind[i] == GLYPH_LABEL
                    ? met.applyAsInt(name[i]) + 6
                    : kind[i] == GLYPH_PAD ? (compact ? 11 : 15)
                    : (compact ? 10 : 12);
            w += g + 3 + met.applyAsInt(what[i]) + 10;
        }
        return w;
    }

    /* Paint the gathered entries on one line with an opaque backdrop at
       least as wide as the screen. Lines lower than FULL_MIN use compact
       glyphs. */
    private static void paintLine(MudClientGraphics graphics, int top, int height, int screenWidth) {
        boolean compact = height < FULL_MIN;
        int width = 8;
        for (int i = 0; i < count; i++) {
            // The same sum as lineWidth, measured with this surface's font.
            width += glyphWidth(graphics, i, compact) + 3 + graphics.stringWidth(0, what[i]) + 10;
        }
        // The backdrop is opaque and never narrower than the screen, so a short line still covers
        // the full width and a long one runs past it.
        graphics.drawBoxAlpha(0, top, Math.max(width, screenWidth), height, PANEL, 0xFF);
        int x = 4;
        for (int i = 0; i < count; i++) {
            // Compact glyphs sit on a baseline 2 above the line's bottom, 9 below the top of an
            // 11-high line. Full-size lines centre by (height - FULL_MIN) / 2: height 18 adds 0,
            // so the baseline is top + 13, as in the wrapped strip.
            x = one(graphics, x, compact ? top + height - 2 : top + 13 + (height - FULL_MIN) / 2, i, compact);
        }
    }

    /* Self-check of the overflow path: adds one entry more than the
       buffers hold and reports whether the strip kept MAX entries and
       recorded the dropped one. Leaves the buffers empty. */
    static boolean overflowControl() {
        count = 0;
        overflow = null;
        // i runs from 0 to MAX inclusive, nine adds, so T0 to T7 fill the buffers and T8 is the
        // first dropped.
        for (int i = 0; i <= MAX; i++) {
            add(GLYPH_LABEL, "T" + i, 0, "test");
        }
        boolean clamped = true
                && count == MAX
                && overflow != null
                && overflow.equals("T" + MAX + " test");
        // The buffers and overflow are emptied again; the log line add printed for T8 stays
        // printed.
        count = 0;
        overflow = null;
        return clamped;
    }

    private static void add(int style, String label, int ringColour,
                            String action) {
        // With full buffers the entry is dropped, never written past index MAX - 1.
        if (count >= MAX) {
            /* The first dropped entry is recorded and reported once. */
            if (overflow == null) {
                // Stored in the same "name action" form that entry() produces, with "pad" for a
                // null label; only the first drop is logged until overflow is cleared.
                overflow = (label == null ? "pad" : label) + " " + action;
                System.out.println("[pad] hint strip full: dropped '"
                        + overflow + "'");
            }
            return;
        }
        // All four arrays are written at the same index before count moves on, keeping them in
        // step.
        kind[count] = style;
        name[count] = label;
        colour[count] = ringColour;
        what[count] = action;
        count++;
    }

    private static int glyphWidth(MudClientGraphics graphics, int i) {
        // The wrapped strip always measures at full size.
        return glyphWidth(graphics, i, false);
    }

    /* Measured with the same geometry one() draws with, so the measured
       and painted widths agree. */
    private static int glyphWidth(MudClientGraphics graphics, int i, boolean compact) {
        switch (kind[i]) {
            case GLYPH_FACE:
            case GLYPH_STICK:
                return compact ? 10 : 12;
            case GLYPH_LABEL:
                // a label glyph is as wide as its text plus padding
                return graphics.stringWidth(0, name[i]) + 6;
            case GLYPH_PAD:
                return compact ? 11 : 15;
            default:
                // Unknown kinds measure like a label, matching one()'s default branch.
                return graphics.stringWidth(0, name[i]) + 6;
        }
    }

    /** Draw one entry and return the x where the next one starts. y is
        the text baseline; glyphs are centred 4 pixels above it. */
    private static int one(MudClientGraphics graphics, int x, int y, int i) {
        // The wrapped strip always draws full-size glyphs.
        return one(graphics, x, y, i, false);
    }

    private static int one(MudClientGraphics graphics, int x, int y, int i, boolean compact) {
        // compact chooses compact geometry: radius 5 instead of 6, and a pad arm of 5 instead of
        // 7.
        int radius = compact ? R_COMPACT : R;
        int cx = x + radius;
        int cy = y - 4; // glyphs centred on the text's visual middle
        switch (kind[i]) {
            case GLYPH_FACE:
                /* A coloured ring with the button letter centred in it. */
                graphics.drawCircle(cx, cy, radius, colour[i], 0xFF, 0);
                int letterWidth = graphics.stringWidth(0, name[i]);
                // The letter is centred on the ring by half its measured width and drawn on the
                // shared baseline y.
                graphics.drawString(name[i], cx - letterWidth / 2,
                        y, 0x000000, 0);
                // Advance past the ring's diameter, 12 pixels at full size, the width glyphWidth
                // reports.
                x = x + radius * 2;
                break;
            case GLYPH_PAD:
                /* The direction pad, drawn as a cross of two bars. */
                int arm = compact ? 5 : 7;
                int padX = x + arm;
                // A vertical bar 5 wide and 2 * arm + 1 tall, centred on padX; the next call draws
                // the horizontal bar with the sizes swapped. With arm 7 the cross is 15 square,
                // matching glyphWidth.
                graphics.drawBoxAlpha(padX - 2, cy - arm, 5, arm * 2 + 1, PAD_COLOUR, 0xE6);
                graphics.drawBoxAlpha(padX - arm, cy - 2, arm * 2 + 1, 5, PAD_COLOUR, 0xE6);
                x = x + arm * 2 + 1;
                break;
            case GLYPH_STICK:
                // The stick is a translucent outer ring with a small dark dot of radius 2 at its
                // centre.
                graphics.drawCircle(cx, cy, radius, PAD_COLOUR, 0xBE, 0);
                graphics.drawCircle(cx, cy, 2, 0x303030, 0xFF, 0);
                x = x + radius * 2;
                break;
            default:
                /* The button name printed on a small box, for "LB", "RT",
                   "Sel" and the like. */
                int lw = graphics.stringWidth(0, name[i]) + 6;
                // At full size the box runs from 10 above the baseline to 1 below it (12 high);
                // compact, from 9 above down to the baseline (10 high).
                graphics.drawBoxAlpha(x, compact ? y - 9 : y - 10, lw,
                        compact ? 10 : 12, PAD_COLOUR, 0xE6);
                graphics.drawString(name[i], x + 3, y, 0x000000, 0);
                x = x + lw;
                break;
        }
        // Every glyph kind ends here: the action text starts 3 past the glyph and the next entry
        // 10 past the text, the same gaps paint and paintLine measure.
        int textX = x + 3;
        graphics.drawString(what[i], textX, y, TEXT, 0);
        return textX + graphics.stringWidth(0, what[i]) + 10;
    }
}
