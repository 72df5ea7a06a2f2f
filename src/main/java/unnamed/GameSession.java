/*
 * Keeps the client-side state of one four-seat card game and turns server packets into state and
 * display changes. dispatch routes each incoming request code to an on* handler. Each handler
 * reads fixed byte offsets from the Packet, maps server seat ids to local seats with seatOf, and
 * updates seats, hand cards and the per-suit pile ends before asking the GameCanvas owner to lay
 * out or repaint. Local seat 1 is always the player at this client, and send* methods build
 * packets whose length word at offset 4 is the total size minus an 8-byte header. onState must run
 * first because it fills seats[].index, which seatOf and every send* rely on; handCards and
 * suitPiles are not created here and must be in place before cards arrive.
 */
package unnamed;

/**
 * A game session.
 */
final public class GameSession implements GameListener {
	/** Is this hand managed by computer? */
	public boolean managed;
	
	/** Is a turn pending? */
	public boolean turnPending;
	
	/** Was the game aborted by force? */
	public boolean forced;
	
	/** The pass count. */
	public int passCount;
	
	/** The time of the last heartbeat. */
	private long lastHeartbeat;
	
	/** The hand was just dealt. */
	public boolean dealing = false;
	
	/** The last exit request. */
	private int lastRequest;
	
	/** A reference to the canvas. */
	private GameCanvas owner;

	/** Players seats. */
	public Seat[] seats;

	/** The seat of the starting player, who holds 7♠. */
	public int starterSeat;

	/** The cards in my hand. */
	public Card[] handCards;
	
	/** The played cards of each suit: its low end and its high end. */
	public Card[][] suitPiles;

	/** The list of cards I had to discard. */
	public int[] discardedCards = new int[13];
	
	/** The last played card value. */
	public int lastPlayed;
	
	/** Are there any playable cards? */
	public boolean hasPlayable;
	
	/** The number of currently selected cards. */
	public int selectedCount;
	
	/** The scores. */
	private int[] seatScores;

	/**
	 * Initializes internal properties.
	 */
	public GameSession(GameCanvas owner) {
		this.owner = owner;
		// Scores are indexed by local seat, four entries to match the fixed table size.
		this.seatScores = new int[4];

		// Each Seat starts empty; onState later fills its id, name and player from the room.
		this.seats = new Seat[4];
		for (int i = 0; i < this.seats.length; i++) {
			this.seats[i] = new Seat();
		}
	}

	/**
	 * Handles current session information.
	 * @param header The header.
	 * @return int 4 if succeeded, 0 otherwise.
	 */
	synchronized public int onState(Header header) {
		// Reads the session snapshot: a total length at offset 4, a text block whose length sits
		// at 20 and whose bytes start at 24, then an optional update block right after the text.
		// Returns 4 on success and 0 when the update block is too short for the score table.
		this.dealing = false;
		// Counts as a heartbeat, so onTick waits a further 59 seconds before pinging.
		lastHeartbeat = System.currentTimeMillis();
		Packet reader = owner.room.reader;

		// Managed?
		managed = header.mode > 3;
		
		int j;
		int length = reader.readInt(4);
		boolean[] retrieved = new boolean[4];
		for (j = 0; j < 4; j++) {
			retrieved[j] = false;
		}
		
		// Copies identity from the room's seats position by position, so local seat j here holds
		// room seat j; points are zeroed until the update block supplies them.
		for (j = 0; j < 4; j++) {
			this.seats[j].index = owner.room.seats[j].id;
			this.seats[j].name = owner.room.seats[j].nickname;
			this.seats[j].player = owner.room.seats[j];
			this.seats[j].points = 0;
			this.seats[j].update();
			retrieved[j] = true;
			this.seats[j].online = owner.room.seats[j].ready;
		}
		
		// Check if all the seat information were retrieved.
		for (j = 0; j < 4; j++) {
			if (!retrieved[j]) {
				return 0;
			}
		}

		// Parse the text tokens.
		if ((j = reader.readInt(20)) != 0) {
			int pos = 24;

			byte[] bytes = new byte[j];
			reader.readBytes(pos, bytes, j);
			// The text block is split into space- or zero-separated integer tokens and tokens 1 to
			// 8 are read; a non-numeric token makes Integer.parseInt throw NumberFormatException.
			parseToken(bytes, j, 1);
			parseToken(bytes, j, 2);
			parseToken(bytes, j, 3);
			parseToken(bytes, j, 4);
			parseToken(bytes, j, 5);
			parseToken(bytes, j, 6);
			parseToken(bytes, j, 7);
			parseToken(bytes, j, 8);
		}

		// Any nonzero flag marks a turn as pending, which suppresses several display refreshes in
		// onDeal and onPlayCard until showMessage or onAbort clears it.
		if (header.flags > 0) {
			this.turnPending = true;
		}

		// Read other updates.
		int k;
		// j now holds the text length, so the update block's length word sits at 20 + j + 4 and
		// its data four bytes later; the check skips it when the snapshot ends before that point.
		if (length > (20 + j + 4)) {
			if ((k = reader.readInt(20 + j + 4)) != 0) {
				// allocate the buffer.
				byte[] bytes = new byte[k];
				reader.readBytes(20 + j + 4 + 4, bytes, k);
				
				// The bytes are copied into their own Packet so the offsets below count from the
				// start of the update block.
				Packet updates = new Packet(k);
				updates.writeBytes(0, bytes, k);
				if (managed) {
					// 44 bytes is the minimum that covers the highest offset read below: 28 + 4 *
					// 3 + 4 for server index 3.
					if (k < 44) {
						return 0;
					}
					
					// Get the scores.
					for (int i = 0; i < 4; i++) {
						// Offsets use the seat's server index, not its local position: for index 2
						// the score comes from 20 and the points from 36.
						short index = this.seats[i].index;
						this.seatScores[i] = updates.readInt(12 + 4 * index);
						this.seats[i].points = updates.readInt(28 + 4 * index);
						this.seats[i].update();
					}
					
					return 4;
				}
			}
		}
		
		return 4;
	}
	
	/**
	 * Resets all data.
	 */
	final public void clearStates(boolean all) {
		// Status 0 is the same value onGameOver leaves on each seat.
		for (int i = 0; i < this.seats.length; i++) {
			this.seats[i].status = 0;
		}
	}

	/**
	 * Parses the text token.
	 * @param bytes The input byte array.
	 * @param length The length.
	 * @param index The token index.
	 * @return int The parsed value.
	 */
	private final int parseToken(byte[] bytes, int length, int index) {
		// Returns the index-th token (1-based) as an int. A token is counted only when a space or
		// zero byte follows it: for "12 34 56" and index 2, the second separator at 5 gives start
		// 3 and end 5, so "34" is parsed. A last token with no trailing separator is never
		// counted.
		int start = 0;
		int end = 0;
		int pieces = 0;
		int i;
					
		for (i = 0; i < length; i++) {
			if (bytes[i] == 32 || bytes[i] == 0) {
				start = end;
				// After the first separator, start skips past the previous separator byte.
				if (pieces != 0) {
					start++;
				}
				end = i;
				pieces++;
			}
			
			if (pieces == index) {
				break;
			}
		}
		if (i >= length) {
			end = length;	
		}
					
		// Fewer counted separators than index means the token does not exist, so -1 is returned;
		// for "12 34 56" and index 3 only two are counted.
		if (index > pieces) {
			return -1;
		}
		
		String text = new String(bytes, start, end - start);
		return Integer.parseInt(text);
	}
	
	/**
	 * Gets the seat index.
	 * 
	 * @param seat
	 * @return int
	 */
	final public int seatOf(int seat) {
		// Converts a server seat id to a local position relative to seats[0].index; the extra + 4
		// keeps Java's negative remainder in range. With seats[0].index 2, id 1 gives (-1 + 4) % 4
		// = 3 and id 2 gives 0.
		return ((seat - seats[0].index) % 4 + 4) % 4;
	}

	/**
	 * Dispatches the received request.
	 * @param request
	 * @param reader
	 * @return boolean
	 */
	final public boolean dispatch(int request, Packet reader) {
		// Only the seat-status and trustee handlers can report failure; every other code, and any
		// code not listed, leaves the result true.
		boolean status = true;

		switch (request) {
		case -2147483109:
			
			// Seat status change.
			status = onSeatStatus(reader);
			break;
			
		case -2147483110:
			
			// Trustee reply.
			status = onTrusteeReply(reader);
			break;

		case -2147483118:
			
			// Error report.
			onError(reader);
			break;

		case 523:

			// Someone is trying to play some cards.
			onPlayCard(reader);
			break;

		case -2147483126:

			// A seat is ready.
			onReady(reader);
			break;

		case 524:

			// Start a new round.
			onDeal(reader);
			break;

		case 526:

			// Exit request.
			onExitRequest(reader);
			break;

		case 527:

			// Exit response.
			onExitResponse(reader);
			break;

		case 553:

			// Player offline.
			onPresence(reader, false);
			break;

		case 554:

			// Player online.
			onPresence(reader, true);
			break;
			
		case -2147377151:
			
			// Game abort.
			onAbort(reader);
			break;
			
		case 106498:

			// State resynchronization.
			onResync(reader);
			break;
			
		case 106501:

			// Game over.
			onGameOver(reader);
			break;
			
		case 106504:

			// Player offline.
			onOffline(reader);
			break;
		}
		
		return status;
	}

	/**
	 * Raised when a seat gets ready.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onReady(Packet reader) {
		// The seat id comes from byte 12. Status 2 marks the seat as ready, and onDeal later moves
		// it to 1.
		int seat = seatOf(reader.readByte(12));
		
		// Update the seat state.
		this.seats[seat].status = 2;

		// Reset the turn state.
		owner.setTurnState(0);
		
		// Is it me?
		if (seat == 1 && !managed) {
			// Clears the canvas busy state through setBusy and then sets the field directly, so
			// the flag ends up true after setBusy returns.
			owner.setBusy(false);
			owner.busy = true;
			owner.board.redraw();
		}

		return true;
	}

	/**
	 * Raised when a new round is started.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onDeal(Packet reader) {
		// Deal layout: byte 9 holds the starter's server id, four ints from offset 12 hold each
		// seat's state, and thirteen card bytes follow from offset 28.
		int pos = 8;

		// Deal the cards.
		this.dealing = true;
		owner.busy = false;
		// Steps to the starter byte at 9; the following += 3 moves on to the int at 12.
		pos++;
		this.starterSeat = seatOf(reader.readByte(pos));
		pos += 3;

		// Loop index i is a server id, so seatOf(i) stores each state on the matching local seat;
		// every seat starts with 13 cards and status 1.
		for (int i = 0; i < 4; i++) {
			int seat = seatOf(i);
			this.seats[seat].cardCount = 13;
			this.seats[seat].state = reader.readInt(pos);
			this.seats[seat].status = 1;
			pos += 4;
		}

		// Read my cards.
		byte value;
		// Card values are set in place on the existing hand objects, which must be MarkedCard
		// instances for the cast below.
		for (int i = 0; i < 13; i++) {
			value = reader.readByte(pos++);
			this.handCards[i].setValue(value);
			((MarkedCard) this.handCards[i]).marked = true;
		}
		
		// Sort my cards.
		sortCards(this.handCards, 13);
		// The canvas card count and the pile count both restart at 13; onPlayCard lowers the pile
		// count as my cards leave.
		owner.setCardCount(13);
		owner.pile.count = 13;
		
		// Reset the pass count.
		if (!this.turnPending && !managed) {
			// passCount, raised by sendExitRequest, is kept across deals while a turn is pending
			// or the hand is managed.
			this.passCount = 0;
		}

		// Clear the piles.
		clearPiles();
		if (!managed) {
			// The piles were just cleared, so only cards of rank index 6 can count as playable
			// here.
			this.hasPlayable = updatePlayable();
			
			// Play card 45 when I'm the starting player.
			if (this.starterSeat == 1) {
				// Card 45 is suit 45 / 13 = 3 with rank index 45 % 13 = 6, the middle card
				// isPlayable always accepts; the starter opens with it automatically.
				sendPlayCard((byte) 45);
			}
		}
		deselectAll();
		// Discard counts restart at zero for all four seats.
		resetSeats();

		// Mark the display as dirty.
		owner.dirty = true;
		owner.turn = this.starterSeat;

		// Redraw.
		owner.layout();

		// Reset the turn state.
		if ((!managed && !this.turnPending) || forced) {
			owner.setTurnState(0);
		}

		return true;
	}
	
	/**
	 * Raised when a player is trying to play some cards.
	 * @return boolean true for success.
	 */
	final synchronized private boolean onPlayCard(Packet reader) {
		// Play layout: byte 8 is the player's server id and byte 9 the card value. A card that
		// cannot extend a pile is taken as a discard and leaves the piles unchanged.
		int pos = 8;
		boolean played = true;

		// Get the seat value.
		int seat = seatOf(reader.readByte(pos++));
		int card;

		// Every play, discard or not, removes one card from that seat's count.
		this.seats[seat].cardCount--;
		card = reader.readByte(pos++);
		
		if (seat != 1) {
			// Another seat's card is checked against the piles before they are updated; -8 also
			// counts as a discard.
			if (card == -8 || !isPlayable(card)) {
				this.seats[seat].discards++;
				this.seats[seat].refresh();
				played = false;
			}
		}
		
		if (seat == 1) {
			// Replace local cards.
			removeCard(card);
			
			// removeCard ran with the old count, so the pile count is lowered only afterwards, and
			// then the remaining cards are re-sorted.
			owner.pile.count--;
			sortCards(this.handCards, owner.pile.count);
			owner.setCardCount(owner.pile.count);
			if ((!managed && !this.turnPending) || forced) {
				owner.refreshHand(false, false);
			}
			deselectAll();
			
			// Am I forced to pass?
			if (!isPlayable(card)) {
				played = false;
				
				// Add this card to the discarded cards.
				if (this.seats[1].discards >= 0 && this.seats[1].discards < this.discardedCards.length) {
					// The local discard list has 13 slots; discards past that are counted but not
					// stored.
					this.discardedCards[this.seats[1].discards] = card;
				}
				this.seats[1].discards++;
				this.seats[1].refresh();
			}
			
			// Rearrange the deck.
			if (!managed) {
				if (owner.pile.count > 0) {
					owner.pile.arrange();
				}
				owner.busy = false;
			}
		}

		if (played) {
			// Update the card piles.
			int d = card % 13;
			// Rank index 6 opens a suit and sets both ends; higher ranks move the high end and
			// lower ranks the low end. Card 20 is suit 1, rank 7, so it becomes suitPiles[1][1]
			// and the next high card there must be 21.
			if (d == 6) {
				suitPiles[card / 13][0].setValue(card);
				suitPiles[card / 13][1].setValue(card);
			} else if (d > 6) {
				suitPiles[card / 13][1].setValue(card);
			} else if (d < 6) {
				suitPiles[card / 13][0].setValue(card);
			}
			this.lastPlayed = card;
		}
		
		owner.dirty = true;

		// Redraw.
		owner.layout();

		// Select the next seat.
		owner.turn = (seat + 1) % 4;		
		if (!managed) {
			this.hasPlayable = updatePlayable();
		}

		// The turn has just moved to (seat + 1) % 4, so after seat 0 plays it is my turn: with at
		// most one card left the play is automatic, otherwise the hand is refreshed to show
		// whether anything is playable.
		if (seat == 0 && !managed) {
			if (owner.pile.count <= 1) {
				autoPlayCard();
			} else if (!this.turnPending || forced) {
				owner.refreshHand(true, this.hasPlayable);
				owner.slots[3].refresh();
			}
		}

		// Redraw.
		if ((!managed && !this.turnPending) || forced) {
			owner.repaint();
			owner.present();
		}

		return true;
	}

	/**
	 * Raised when the game is over.
	 * @return boolean true for success.
	 */
	final synchronized private boolean onGameOver(Packet reader) {
		// Game-over layout: four server ids at bytes 12 to 15, then totals as ints from 52 and
		// round scores as ints from 68, both indexed by position i.
		int scores[] = new int[4];

		for (int i = 0; i < 4; i++) {
			// Get current seat's id.
			int seat = seatOf(reader.readByte(12 + i));
			
			// Fill in the score data.
			this.seats[seatOf(i)].total = reader.readInt(52 + i * 4);
			
			// The score at current seat.
			scores[seat] = reader.readInt(68 + i * 4);
			this.seats[i].status = 0;
		}

		// Build the score text.
		String scoreBoard = "";
		String name = null;
		
		// Builds one block per local seat 0 to 3, each prefixed by a fixed position label and
		// holding the seat name, round score and running total; blank lines separate the blocks.
		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				name = "右：";
				break;
			case 1:
				name = "下：";
				break;
			case 2:
				name = "左：";
				break;
			case 3:
				name = "上：";
				break;
			}
			
			scoreBoard += name;
			scoreBoard += this.seats[i].name;
			scoreBoard += "\n得分：";
			scoreBoard += scores[i];
			scoreBoard += "  合计：";
			scoreBoard += this.seats[i].total;
			if (i != 3) {
				scoreBoard += "\n \n";
			}
		}

		// Show the score dialog.
		new Dialog().showScores("游戏得分", scoreBoard);

		// Reset the board.
		owner.turn = 1;
		owner.dirty = true;

		// Redraw.
		owner.layout();

		// Only a hand played at this client clears its piles and highlights the first slot, which
		// must be a MarkedCard.
		if (!managed) {
			clearPiles();
			owner.refreshHand(false, false);
			((MarkedCard) owner.slots[0]).marked = true;
			((MarkedCard) owner.slots[0]).highlighted = true;
			owner.slots[0].refresh();
		}
		owner.setTurnState(1);
		this.dealing = false;
		owner.busy = false;

		return true;
	}

	/**
	 * Raised when someone wants to exit.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onExitRequest(Packet reader) {
		// Ask me whether to give up or not.
		int seat = seatOf(reader.readByte(8));
		// Byte 8 is the requester's server id; byte 9 is kept in lastRequest so sendExitAnswer can
		// echo it back.
		String user = this.seats[seat].player.nickname;
		this.lastRequest = reader.readByte(9);

		new Dialog().ask("询问", user + "请求退出.\n您同意吗?", owner, 3);

		return true;
	}

	/**
	 * Raised when a instance answers the exit request.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onExitResponse(Packet reader) {
		// Byte 8 is the responder's server id, and the int at 12 is nonzero for consent.
		int byId = reader.readByte(8);
		boolean accept = reader.readInt(12) != 0;
		String user = this.seats[seatOf(byId)].player.nickname;
		
		// Notify the operation result.
		if (accept) {
			new Dialog().show("提示", "你的请求得到了同意。\n按下" + "确定退出游戏！", owner, 5);
		} else {
			new Dialog().ask("提示", user + "拒绝了你的请求。\n" + "您是否要托管退出？", owner, 4);
		}
		
		return true;
	}
	
	/**
	 * Raised when the game is aborted by force.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onAbort(Packet reader) {
		// forced makes onDeal and onPlayCard refresh the display even while managed or with a turn
		// pending, and turnPending is cleared here as well.
		this.forced = true;
		this.turnPending = false;
		
		// Reset the turn state.
		owner.setTurnState(0);
		return true;
	}
	
	/**
	 * Raised when the server reports an error.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onError(Packet reader) {
		// The seat comes from the int at 12 and the error code from the int at 16. Errors aimed at
		// other seats are ignored, and only codes 1 and 2 produce a dialog.
		int seat = seatOf(reader.readInt(12));
		String message;
		int code = reader.readInt(16);
		
		if (seat == 1) {
			switch (code) {
			case 1:
				message = "牌不合规则";
				break;

			case 2:
				message = "出牌方不对";
				break;

			default:
				message = "未知错误";
				break;
			}
			
			if (code == 1 || code == 2) {
				new Dialog().showError("错误", "错误信息：" + message);
			}
		}
		
		return true;
	}

	/**
	 * Force to resume the session.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onResync(Packet reader) {
		// Shall we manage this session?
		if (!managed) {
			// Resync applies only to a managed hand; otherwise the packet is ignored.
			return true;
		}

		// Resync layout: byte 8 seat id, int 12 seat state, byte 16 card count, byte 17 discard
		// count, then the card bytes from 20, followed directly by the discard bytes.
		int ofs = 8;
		int seat = seatOf(reader.readByte(ofs));
		ofs += 4;
		
		this.seats[seat].state = reader.readInt(ofs);
		ofs += 4;
		
		// Re-read my cards.
		byte cards = reader.readByte(ofs);
		ofs++;
		
		byte discards = reader.readByte(ofs);
		ofs += 3;

		// Counts are signed bytes, and a negative count skips its loop. Offsets advance for every
		// byte even when there is no slot for it, so with 15 cards only 13 are stored but the
		// discards are still read from 35.
		for (int i = 0; i < cards; i++) {
			if (i < this.handCards.length) {
				this.handCards[i].setValue(reader.readByte(ofs));
			}
			ofs++;
		}
		
		for (int i = 0; i < discards; i++) {
			if (i < this.discardedCards.length) {
				this.discardedCards[i] = reader.readByte(ofs);
			}
			ofs++;
		}
		// Only as many cards as the hand holds are sorted and shown.
		int count = Math.min(cards, this.handCards.length);
		sortCards(this.handCards, count);

		// Resync with the piles.
		owner.setCardCount(count);
		
		// Raise all the eligible cards.
		if (managed) {
			// raisePlayable raises cards by their existing playable flags; the flags are not
			// recomputed here.
			if (this.seats[1].state == 0) {
				raisePlayable();
			}
		}

		// Redraw.
		owner.repaint();
		return true;
	}
	
	/**
	 * Raised when someone goes offline or returns.
	 * @return boolean true for success.
	 */
	final synchronized private boolean onPresence(Packet reader, boolean logon) {
		// The name is read from 20 bytes at offset 8 and compared untrimmed; only the printed
		// trace uses trim().
		String name = reader.readString(8, 20);

		// Get the seat by player name.
		for (int i = 0; i < this.seats.length; i++) {
			System.out.println(name.trim() + " = " + this.seats[i].name);
			// Seats without a name are skipped. A match sets status 1 when the player is online
			// and 5 when offline, and every match resets the turn state.
			if (this.seats[i].name != null) {
				if (name.compareTo(this.seats[i].name) != 0) {
					continue;
				}
				
				// Mark the seat as online or offline.
				this.seats[i].status = logon ? 1 : 5;
				
				// Reset the turn state.
				owner.setTurnState(0);
			}
		}

		return true;
	}

	/**
	 * Raised when someone goes offline.
	 * @param reader
	 * @return boolean true for success.
	 */
	final synchronized private boolean onOffline(Packet reader) {
		// Byte 8 is the seat id, and the int at 12 is 1 when the drop ends the game; only another
		// seat's drop shows a status line. The sender is flushed in every case.
		int seat = seatOf(reader.readByte(8));
		int eliminated = reader.readInt(12);

		if (eliminated == 1) {
			if (seat != 1) {
				String text = this.seats[seat].name + " 已经断线，游戏结束!";
				owner.showStatus(text);
			}
		}
		
		owner.room.sender.flush();
		return true;
	}

	/**
	 * Join the table.
	 * @return boolean true for success.
	 */
	final public boolean sendJoin() {
		// seats[1] is this client, so its server index identifies the sender; the state word at 52
		// is 1 when the configuration asks for a managed hand.
		byte id = (byte) this.seats[1].index;

		// Mark the seat as managed if configured.
		this.seats[1].state = 0;
		if (Util.config.managed) {
			this.seats[1].state = 1;
		}
		int state = this.seats[1].state;

		// 56 bytes: request code at 0, body length 48 (56 minus the 8-byte header) at 4, the int 1
		// at 8, my id at 12 and the state at 52.
		Packet request = new Packet(56);
		request.writeInt(0, -2147483126);
		request.writeInt(4, 48);
		request.writeInt(8, 1);
		request.writeByte(12, id);
		request.writeInt(52, state);

		owner.dirty = false;

		// Status 1 together with my turn makes autoPlay call autoPlayCard instead of joining
		// again.
		this.seats[1].status = 1;
		
		// Send the packet.
		return owner.room.sender.send(request, -1);
	}
	
	/**
	 * Send a play request.
	 * @param card
	 * @return boolean true for success.
	 */
	final public boolean sendPlayCard(byte card) {
		// Same header rule as sendJoin: 12 bytes in total, body length 4, then my id at 8 and the
		// card at 9. 523 is also the code dispatch routes to onPlayCard.
		byte id = (byte) this.seats[1].index;

		Packet request = new Packet(12);
		request.writeInt(0, 523);
		request.writeInt(4, 4);
		request.writeByte(8, id);
		request.writeByte(9, card);

		owner.dirty = false;

		// Send the packet.
		return owner.room.sender.send(request, -1);
	}
	
	/**
	 * Send the selected card to server.
	 * @return boolean true for success.
	 */
	final public boolean playSelected() {
		// The selected value is narrowed to a byte; the -1 from an empty selection stays -1.
		return sendPlayCard((byte) selectedCard());
	}

	/**
	 * Respond to the exit request.
	 * @param agree Do I let the player leave?
	 * @return boolean true for success.
	 */
	final public boolean sendExitAnswer(boolean agree) {
		// Echoes lastRequest from onExitRequest at byte 9 so the answer refers to that request;
		// the int at 12 is 1 to agree.
		Packet request = new Packet(16);
		request.writeInt(0, 527);
		request.writeInt(4, 8);
		request.writeByte(8, this.seats[1].index);
		request.writeByte(9, this.lastRequest);
		request.writeInt(12, agree ? 1 : 0);
	
		// Send the packet.
		return owner.room.sender.send(request, -1);
	}
	
	/**
	 * Flushes the sender.
	 * @return boolean Returns true if succeeded.
	 */
	final public boolean requestRefresh(boolean scoreBoard) {
		owner.room.sender.flush();
		return true;
	}
	
	/**
	 * Send an exit request to server.
	 * @return boolean true for success.
	 */
	final public boolean sendExitRequest() {
		// Each exit request also counts toward passCount, which onDeal resets only for a hand
		// played here with no turn pending.
		Packet request = new Packet(12);
		request.writeInt(0, 526);
		request.writeInt(4, 4);
		request.writeByte(8, this.seats[1].index);
		
		// Bump up the pass count.
		this.passCount++;

		// Send the packet.
		return owner.room.sender.send(request, -1);
	}
	
	/**
	 * Ask the server to let me leave under trustee.
	 */
	final public void sendTrusteeExit() {
		// The name is written from offset 8 into a 28-byte packet, leaving 20 bytes for it, and
		// the buffer is sent raw instead of through send.
		Packet request = new Packet(28);
		request.writeInt(0, 538);
		request.writeInt(4, 20);
		byte[] bytes = Util.toBytes(this.seats[1].name);
		request.writeBytes(8, bytes, bytes.length);

		// Send the raw packet.
		owner.room.sender.sendRaw(request.data, 0, 28);
	}
	
	/**
	 * Send a managed request to server.
	 * @param manage
	 * @return boolean true for success.
	 */
	final public boolean sendManaged(boolean manage) {
		// Uses code 106498, the same code dispatch routes to onResync; the int at 12 is 1 to ask
		// for a managed hand.
		Packet request = new Packet(20);
		request.writeInt(0, 106498);
		request.writeInt(4, 12);
		request.writeByte(8, this.seats[1].index);
		request.writeInt(12, manage ? 1 : 0);
		request.writeByte(16, 0);
		request.writeByte(17, 0);
		
		// Send the packet.
		return owner.room.sender.send(request, -1);
	}
	
	/**
	 * Get the currently selected card.
	 * @return int the value of the card.
	 */
	final public int selectedCard() {
		// Scans only the seat's current card count, so selection flags beyond it are ignored; -1
		// means nothing is selected.
		for (int i = 0; i < this.seats[1].cardCount; i++) {
			if (this.handCards[i].selected) {
				return this.handCards[i].value;
			}
		}
		
		return -1;
	}

	/**
	 * Clear the piles.
	 */
	final public void clearPiles() {
		// -1 marks an empty pile end, so isPlayable then accepts only rank index 6, since no card
		// above rank 6 equals -1 + 1.
		for (int i = 0; i < 4; i++) {
			this.suitPiles[i][0].setValue(-1);
			this.suitPiles[i][1].setValue(-1);
		}
	}
	
	/**
	 * Clear the seats.
	 */
	final public void resetSeats() {
		// Reset the discard counts.
		for (int i = 0; i < 4; i++) {
			// refresh follows each reset so the seat shows the new count.
			this.seats[i].discards = 0;
			this.seats[i].refresh();
		}
	}

	/**
	 * De-select the cards.
	 */
	final public void deselectAll() {
		// De-select the cards.
		for (int i = 0; i < 13; i++) {
			// Walks all 13 slots, not just the held count, so handCards needs at least 13 entries.
			if (handCards[i].selected) {
				this.handCards[i].setSelected(false);
			}
		}
	}

	/**
	 * Raise all playable cards.
	 */
	final public void raisePlayable() {
		for (int i = 0; i < 13; i++) {
			if (this.handCards[i].playable) {
				this.handCards[i].raise();
			}
		}
	}

	/**
	 * Remove the specified value from the array.
	 * @param value The value of the card to be removed.
	 */
	private final void removeCard(int value) {
		// Remove the card from local data.
		int count = owner.pile.count;
		// A managed hand in state 0 only unmarks the last occupied slot and leaves the values
		// alone.
		if (managed) {
			if (this.seats[1].state == 0) {
				((MarkedCard) this.handCards[count - 1]).marked = false;
				return;
			}
		}
		
		// Otherwise the matching card takes the value of the last occupied slot, which is emptied
		// to -1: with count 3 and values 40, 30, 20, removing 30 leaves 40, 20, -1, and the caller
		// re-sorts the shorter hand.
		for (int i = 0; i < count; i++) {
			if (value == this.handCards[i].value) {
				int last = this.handCards[count - 1].value;
				this.handCards[i].setValue(last);
				this.handCards[count - 1].setValue(-1);
				((MarkedCard) this.handCards[count - 1]).marked = false;
			}
		}
	}
	
	/**
	 * Sort the cards array descending.
	 * @param array The card array.
	 * @param len The length. 
	 */
	final public void sortCards(Card[] array, int len) {
		// The length must be larger than 1.
		if (len <= 1) {
			return;
		}
		
		int i;
		// The scratch buffer has 13 slots, so len must not exceed 13.
		int[] copy = new int[13];
		for (i = 0; i < len; i++) {
			copy[i] = array[i].value;
		}
		// Sorting works on plain ints and writes the values back through setValue, so the Card
		// objects keep their positions and only their values move.
		quickSort(copy, 0, len - 1);
		
		// Copy back to the main array.
		for (i = 0; i < len; i++) {
			array[i].setValue(copy[i]);
		}
	}
	

	/**
	 * Sorts the input array descending using quick sort
	 * algorithm.
	 * @param a
	 * @param low
	 * @param high
	 */
	final public void quickSort(int a[], int low, int high) {
		// Partitions in descending order: i skips values larger than the pivot, j skips smaller
		// ones, and out-of-place pairs are swapped until the indices cross. Example: 3, 9, 5 with
		// pivot 9 swaps to 9, 3, 5, then the right part 3, 5 swaps to give 9, 5, 3.
		int i = low,j = high;
		int pivot = a[(high + low) / 2];
		while (true) {
			while (a[i] > pivot && i < a.length - 1) {
				i++;
			}
			
			while (a[j] < pivot && j > 0) {
				j--;
			}

			if (i <= j) {
				int temp = a[i];
				a[i] = a[j];
				a[j] = temp;
				i++;
				j--;
			}
			
			if (i > j) {
				break;
			}
		}
		// Each side is sorted again only while it still spans more than one element.
		if (low < j) {
			quickSort(a, low, j);
		}
		if (high > i) {
			quickSort(a, i, high);
		}
	}
	
	/**
	 * Shows a status message.
	 * @param category The category of the message.
	 * @param message The message.
	 */
	final public void showMessage(int category, String message) {
		// Showing any status message also clears turnPending.
		owner.showStatus(message);
		this.turnPending = false;
	}

	/**
	 * Raised when the connection to the game server is lost.
	 */
	final public void onDisconnect() {
		// Only a managed hand reports the lost connection.
		if (managed) {
			showMessage(0, "与游戏服务器连接中断,游戏结束!");
		}
	}
	
	/**
	 * Advances the simulation one step.
	 * @param time The current time in milli-seconds.
	 */
	final public void onTick(long time) {
		// Pings once more than 59000 ms have passed since the last heartbeat, then restarts the
		// interval.
		if (time - lastHeartbeat > 59000) {
			// Send a ping.
			if (owner.room.sender != null) {
				owner.room.sender.ping();
			}
			lastHeartbeat = time;
		}

		// Refresh the display.
		if (owner.dirty) {
			// The canvas ticks only while something has marked the display dirty.
			owner.tick(time);
		}
	}
	
	/**
	 * Can the card be played?
	 * @param card
	 * @return boolean
	 */
	final public boolean isPlayable(int card) {
		// Suit is card / 13 and rank index is card % 13. Rank 6 always plays; higher ranks must be
		// one above the high end and lower ranks one below the low end. Card 7 is playable once
		// suitPiles[0][1] is 6, and card 5 once suitPiles[0][0] is 6.
		if (card < 0 || card / 13 >= this.suitPiles.length) {
			return false;
		}
		if (card % 13 == 6) {
			return true;
		} else if ((card % 13 > 6 && card == this.suitPiles[card / 13][1].value + 1)) {
			return true;
		} else if ((card % 13 < 6 && card == this.suitPiles[card / 13][0].value - 1)) {
			return true;
		}
	
		return false;
	}
	
	/**
	 * Is currently connected to game server?
	 * @return boolean
	 */
	final public boolean isConnected() {
		return owner.room.sender.connected;
	}
	
	/**
	 * Plays a card when it's my turn, otherwise joins the table.
	 * @return boolean true for success.
	 */
	final public boolean autoPlay() {
		// A managed hand never auto-plays here.
		if (managed) {
			return true;
		}
		
		// Playing the cards if it's my turn.
		if (seats[1].status == 1 && owner.turn == 1) {
			return autoPlayCard();
		}
		
		// Join the table.
		return sendJoin();
	}

	/**
	 * Update which cards are playable.
	 * @return boolean
	 */
	public final boolean updatePlayable() {
		// A card one below a low end, one above a high end, or of rank index 6 is selected and
		// counted in selectedCount; all others are raised. Card 0 is kept out of the high-end test
		// because an empty end of -1 plus 1 equals 0.
		boolean playable = false;
		this.selectedCount = 0;
		
		for (int i = 0; i < this.seats[1].cardCount; i++) {
			int card = this.handCards[i].value;
			int suit = card / 13;
			if (suit >= 0 && suit < this.suitPiles.length
					&& (card == this.suitPiles[suit][0].value - 1 || (card == this.suitPiles[suit][1].value + 1 && card != 0))) {
				this.handCards[i].select();
				this.selectedCount++;
				playable = true;
			} else if (card % 13 == 6) {
				this.handCards[i].select();
				this.selectedCount++;
				playable = true;
			} else {
				this.handCards[i].raise();
			}
		}
	
		return playable;
	}

	/**
	 * Choose a card index for auto-play.
	 * @return int
	 */
	public int chooseAutoIndex() {
		// Picks the hand index to auto-play. value ends as the first playable card after the last
		// card that is both selected and playable, falling back to the first playable card
		// overall. For three cards with 0 and 2 playable and card 0 selected, value is reset at 0
		// and becomes 2.
		int value = -1;
		int first = -1;
		int last = this.seats[1].cardCount - 1;
		
		for (int i = 0; i < this.seats[1].cardCount; i ++) {
			if (this.handCards[i].playable) {
				if (value == -1) {
					value = i;
				}
				
				if (first == -1) {
					first = i;
				}
			}

			if (handCards[i].selected && handCards[i].playable) {
				value = -1;
			}

			// With no playable card, the pick is the card before the last selected non-playable
			// one, wrapping from index 0 to the last card.
			if (handCards[i].selected && !handCards[i].playable) {
				last = i == 0 ? this.seats[1].cardCount - 1 : i - 1;
			}
		}
		
		// Fall back to the first playable card.
		if (value == -1) {
			value = first;
		}
		// The old selection is cleared before the pick is selected, so only one card stays
		// selected.
		deselectAll();

		// Force to play the last card.
		if (value == -1) {
			if (this.handCards.length >= last && last >= 0) {
				this.handCards[last].setSelected(true);
				return last;
			}
		} else {
			this.handCards[value].setSelected(true);
			return value;
		}

		// 0 is returned when no index qualifies, such as an empty hand where last is -1.
		return 0;
	}
	
	/**
	 * Perform game specific operation when session is idle.
	 * 
	 * @param state The session state.
	 * @param time The duration of current state in milli-seconds.
	 */
	public void onIdle(int state, long time) {
	}
	
	/**
	 * Auto-play the card at current turn.
	 * @return boolean
	 */
	private final boolean autoPlayCard() {
		// Get the default card.
		int card = this.chooseAutoIndex();
		
		// Play the card.
		sendPlayCard((byte) this.handCards[card].value);
		return true;
	}
	
	/**
	 * Raised when a player's state changes.
	 * 
	 * @param reader
	 * @return boolean true for success.
	 */
	private final boolean onSeatStatus(Packet reader) {
		// Layout: int state at 8, a short flag at 12, then a 20-byte name from 16; the seat is
		// found by name, not by id.
		int pos = 8;
		int state = reader.readInt(pos);
		pos += 4;
		
		// Get the status flag.
		short index = reader.readShort(pos);
		pos += 4;
		
		// Get the name.
		byte[] buffer = new byte[20];
		reader.readBytes(pos, buffer, buffer.length);
		
		// Get the seat value.
		int seat = seatOfName(Util.parseName(buffer));
		// Unknown names are ignored and still report success.
		if (seat == -1) {
			return true;
		}
		
		// Do not update a seat that left under trustee.
		if (this.seats[seat].status == 17) {
			return true;
		}
		
		// Update the seat status.
		if (1 == state) {
			// State 1 sets status 16 when the flag is nonzero and 1 otherwise; other states leave
			// the status as it is. Status 17 from onTrusteeReply is checked first and never
			// overwritten here.
			if (index != 0) {
				this.seats[seat].status = 16;
			} else {
				this.seats[seat].status = 1;
			}
		}
		
		return true;
	}
	
	/**
	 * Raised when the server responds to a trustee request.
	 * 
	 * @param reader
	 */
	private final boolean onTrusteeReply(Packet reader) {
		// Layout: the trustee result as an int at 8 and a 20-byte name from 12.
		int pos = 8;
		
		// Get the trustee value.
		int trustee = reader.readInt(pos);
		pos += 4;
		
		// Get the name.
		byte[] buffer = new byte[20];
		reader.readBytes(pos, buffer, buffer.length);
		
		// Get the seat value.
		int seat = seatOfName(Util.parseName(buffer, 0));

		// Result 1 means success: for my own unmanaged hand the panel closes and the method
		// returns before the repaint, while another known seat gets status 17, which onSeatStatus
		// then keeps.
		if (1 == trustee) {
			// Close the panel when it's me.
			if (seat == 1 && !managed) {
				Util.panel.close();
				return true;
			}
			if (seat != -1) {
				this.seats[seat].status = 17;
			}
		} else {
			new Dialog().notify("提示", "托管退出失败, " + "您不能托管退出!", owner);
		}
		
		owner.repaint();
		Util.flash(3);
		return true;
	}
	
	/**
	 * Gets the seat of the player.
	 * @param name
	 * @return int the seat of the player.
	 */
	public int seatOfName(String name) {
		// Matches against the room player's nickname set by onState and returns the first matching
		// local seat, or -1.
		for (int i = 0; i < 4; i++) {
			if (name.equals(this.seats[i].player.nickname)) {
				return i;
			}
		}
		return -1;
	}
}
