import javax.microedition.media.PlayerListener;

/**
 * Holds the 6x6 board and turns key presses into moves of a rectangular selection. The selection
 * runs from cursorCol2/cursorRow2 inclusive to endCol/endRow exclusive, so the single cell at
 * column 3, row 2 is 3,2 to 4,3. Block type 1 spans two rows, type 2 spans two columns and type 3
 * is 2x2.
 */
public final class GameLogic implements PlayerListener {
	public int mode;
	public int codeEnd;
	private int languageCount;
	private int gravity;
	public int cursorCol2, cursorRow2, endCol, endRow;
	private int animationFrame, counterB, counterC, comboCount;
	private int cursorCol, cursorRow, lastIndex;
	public int score;
	public boolean altTheme;
	// 6x6 board, 11 ints per cell, 66 ints per row; +2 holds the block type, +9 its orientation
	private int[] boardCells;
	public int moveCount;
	private boolean finished, active;
	public int action;
	private int bossPhase, bossTimer, bonus;
	private long lastFrameMs;
	public GameEngine canvas;
	public int cursor, level = 0, currentLevel = -1;
	public int levelCount;

	/**
	 * Grows, shrinks or moves the selection one step for the direction bit set in
	 * canvas.dirtyMask. It works on copies: animationFrame (left), counterB (top), counterC
	 * (right) and comboCount (bottom). These are committed only if the result passes the shape and
	 * block-edge checks at the end.
	 */
	private void updateParticles() {
		int snapped = 0;
		// All four copies being zero means no move is in progress, so the copies start from the
		// committed selection and its stored direction state.
		if (animationFrame == 0 && counterB == 0 && counterC == 0 && comboCount == 0) {
			animationFrame = cursorCol2;
			counterB = cursorRow2;
			counterC = endCol;
			comboCount = endRow;
			bossTimer = action;
			bonus = bossPhase;
		}
		if ((canvas.dirtyMask & canvas.anchorBottomRight) > 0) {
			if (gravity == 3) {
				if (counterC < 6 && comboCount < 6 && animationFrame > 0 && comboCount == 6 || animationFrame == 0 && comboCount < 6) {
					counterC++;
					comboCount++;
					bossTimer = 10;
					bonus = 14;
				} else if (animationFrame > 0 && comboCount < 6) {
					animationFrame--;
					comboCount++;
					bossTimer = 10;
					bonus = 11;
				}
			} else {
				if (gravity == 2) {
					// With a horizontal block selected, the half under the cursor sets the growth
					// direction. A right half (orientation 1) counts as grown left, anything else
					// as grown right.
					if (counterC > 0 && boardCells[lastIndex + 9] == 1) {
						bossTimer = 0;
					} else {
						bossTimer = 2;
					}
				}
				// bossTimer holds the direction a strip last grew: 1 down, 0 left, 3 up, 2 right,
				// -1 none. The value 10 marks a square, whose step is chosen by bonus. Pressing
				// against the growth direction shrinks the strip instead.
				if (bossTimer != -1 && bossTimer != 1 || comboCount >= 6) {
					if (bossTimer != -1 && bossTimer != 3 || comboCount - counterB <= 1) {
						if (bossTimer != 0 && bossTimer != 2) {
							if (bossTimer == 10) {
								if (bonus != 14 && bonus != 17 && (bonus != 16 && bonus != -1 || counterC >= 6)) {
									if (bonus != 11 && bonus != 15 && (bonus != 16 && bonus != -1 || animationFrame <= 0)) {
										if (bonus != 12 && bonus != 18) {
											if (bonus == 13) {
												// In square mode, the corner cell just reached can
												// trigger a snap. A 2x2 block or a two-cell block
												// there replaces the square with that block's
												// outline and sets snapped, so gravity survives the
												// final check.
												int cell = (endRow - 1) * 66 + cursorCol2 * 11;
												if (boardCells[cell + 2] == 3) {
													counterC = animationFrame + 2;
													counterB = comboCount - 2;
													gravity = 3;
													bossTimer = 10;
													bonus = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 2) {
													counterC = animationFrame + 2;
													counterB = comboCount - 1;
													gravity = 2;
													bossTimer = bonus = -1;
													snapped = 1;
												} else {
													counterB = comboCount - 1;
													bossTimer = 2;
												}
											}
										} else {
											int cell = (endRow - 1) * 66 + (endCol - 1) * 11;
											if (boardCells[cell + 2] == 3) {
												animationFrame = counterC - 2;
												counterB = comboCount - 2;
												gravity = 3;
												bossTimer = 10;
												bonus = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 2) {
												animationFrame = counterC - 2;
												counterB = comboCount - 1;
												gravity = 2;
												bossTimer = bonus = -1;
												snapped = 1;
											} else {
												counterB = comboCount - 1;
												bossTimer = 0;
											}
										}
									} else {
										if (animationFrame > 0 && comboCount < 6) {
											animationFrame--;
											comboCount++;
										}
										bonus = 11;
									}
								} else {
									if (counterC < 6 && comboCount < 6) {
										counterC++;
										comboCount++;
									}
									bonus = 14;
								}
							}
						} else if (counterC - animationFrame <= 6 - counterB) {
							comboCount = counterB + (counterC - animationFrame);
							if (gravity == 2) {
								bonus = 16;
							} else if (bossTimer != 2 && cursorRow >= counterB) {
								bonus = 11;
							} else {
								bonus = 14;
							}
							bossTimer = 10;
						}
					} else if (gravity != 1) {
						counterB++;
						if (counterC - animationFrame == 1) {
							// Shrinking from the top must not leave the bottom half (type 1,
							// orientation 0) of a vertical block on the new top edge, so one more
							// row is dropped.
							int cell = animationFrame * 11 + counterB * 66;
							if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 0) {
								counterB++;
							}
						}
						if (comboCount - counterB == 1) {
							bossTimer = -1;
						}
					}
				} else {
					comboCount++;
					if (counterC - animationFrame == 1) {
						// Growing down onto the top half (type 1, orientation 2) of a vertical
						// block takes its bottom half too.
						int cell = animationFrame * 11 + (comboCount - 1) * 66;
						if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 2) {
							comboCount++;
						}
					}
					bossTimer = 1;
				}
			}
		}
		else if ((canvas.dirtyMask & canvas.anchorLeftEdge) > 0) {
			if (gravity == 3) {
				if (comboCount < 6 && animationFrame > 0 && counterB == 0 && animationFrame > 0 || counterB > 0 && animationFrame == 0) {
					animationFrame--;
					comboCount++;
					bossTimer = 10;
					bonus = 11;
				} else if (counterB > 0 && animationFrame > 0) {
					animationFrame--;
					counterB--;
					bossTimer = 10;
					bonus = 12;
				}
			} else {
				if (gravity == 1) {
					if (comboCount < 6 && boardCells[lastIndex + 9] == 2) {
						bossTimer = 1;
					} else {
						bossTimer = 3;
					}
				}
				if (bossTimer != -1 && bossTimer != 0 || animationFrame <= 0) {
					if (bossTimer != -1 && bossTimer != 2 || counterC - animationFrame <= 1) {
						if (bossTimer != 3 && bossTimer != 1) {
							if (bossTimer == 10) {
								if (bonus != 11 && bonus != 16 && (bonus != 15 && bonus != -1 || comboCount >= 6)) {
									if (bonus != 12 && bonus != 18 && (bonus != 15 && bonus != -1 || counterB <= 0)) {
										if (bonus != 13 && bonus != 17) {
											if (bonus == 14) {
												int cell = cursorRow2 * 66 + cursorCol2 * 11;
												if (boardCells[cell + 2] == 3) {
													counterC = animationFrame + 2;
													comboCount = counterB + 2;
													gravity = 3;
													bossTimer = 10;
													bonus = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 1) {
													counterC = animationFrame + 1;
													comboCount = counterB + 2;
													gravity = 2;
													bossTimer = bonus = -1;
													snapped = 1;
												} else {
													counterC = animationFrame + 1;
													bossTimer = 1;
												}
											}
										} else {
											int cell = (endRow - 1) * 66 + cursorCol2 * 11;
											if (boardCells[cell + 2] == 3) {
												counterC = animationFrame + 2;
												counterB = comboCount - 2;
												gravity = 3;
												bossTimer = 10;
												bonus = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 1) {
												counterC = animationFrame + 1;
												counterB = comboCount - 2;
												gravity = 2;
												bossTimer = bonus = -1;
												snapped = 1;
											} else {
												counterC = animationFrame + 1;
												bossTimer = 3;
											}
										}
									} else {
										if (animationFrame > 0 && counterB > 0) {
											animationFrame--;
											counterB--;
										}
										bonus = 12;
									}
								} else {
									if (animationFrame > 0 && comboCount < 6) {
										animationFrame--;
										comboCount++;
									}
									bonus = 11;
								}
							}
						} else if (comboCount - counterB <= counterC) {
							animationFrame = counterC - (comboCount - counterB);
							if (gravity == 1) {
								bonus = 15;
							} else if (bossTimer != 1 && cursorRow >= counterB) {
								bonus = 12;
							} else {
								bonus = 11;
							}
							bossTimer = 10;
						}
					} else if (gravity != 2) {
						counterC--;
						if (comboCount - counterB == 1) {
							int cell = (counterC - 1) * 11 + counterB * 66;
							if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 0) {
								counterC--;
							}
						}
						if (counterC - animationFrame == 1) {
							bossTimer = -1;
						}
					}
				} else {
					animationFrame--;
					if (comboCount - counterB == 1) {
						int cell = animationFrame * 11 + counterB * 66;
						if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 1) {
							animationFrame--;
						}
					}
					bossTimer = 0;
				}
			}
		}
		else if ((canvas.dirtyMask & canvas.anchorTopLeft) > 0) {
			if (gravity == 3) {
				if (animationFrame > 0 && counterB > 0 && counterC == 6 && counterB > 0 || counterC < 6 && counterB == 0) {
					animationFrame--;
					counterB--;
					bossTimer = 10;
					bonus = 12;
				} else if (counterC < 6 && counterB > 0) {
					counterC++;
					counterB--;
					bossTimer = 10;
					bonus = 13;
				}
			} else {
				if (gravity == 2) {
					if (animationFrame > 0 && boardCells[lastIndex + 9] == 1) {
						bossTimer = 0;
					} else {
						bossTimer = 2;
					}
				}
				if (bossTimer != -1 && bossTimer != 3 || counterB <= 0) {
					if (bossTimer != -1 && bossTimer != 1 || comboCount - counterB <= 1) {
						if (bossTimer != 0 && bossTimer != 2) {
							if (bossTimer == 10) {
								if (bonus != 12 && bonus != 15 && (bonus != 18 && bonus != -1 || animationFrame <= 0)) {
									if (bonus != 13 && bonus != 17 && (bonus != 18 && bonus != -1 || counterC >= 6)) {
										if (bonus != 14 && bonus != 16) {
											if (bonus == 11) {
												int cell = cursorRow2 * 66 + (endCol - 1) * 11;
												if (boardCells[cell + 2] == 3) {
													animationFrame = counterC - 2;
													comboCount = counterB + 2;
													gravity = 3;
													bossTimer = 10;
													bonus = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 2) {
													animationFrame = counterC - 2;
													comboCount = counterB + 1;
													gravity = 2;
													bossTimer = bonus = -1;
													snapped = 1;
												} else {
													comboCount = counterB + 1;
													bossTimer = 0;
												}
											}
										} else {
											int cell = cursorRow2 * 66 + cursorCol2 * 11;
											if (boardCells[cell + 2] == 3) {
												counterC = animationFrame + 2;
												comboCount = counterB + 2;
												gravity = 3;
												bossTimer = 10;
												bonus = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 2) {
												counterC = animationFrame + 2;
												comboCount = counterB + 1;
												gravity = 2;
												bossTimer = bonus = -1;
												snapped = 1;
											} else {
												comboCount = counterB + 1;
												bossTimer = 2;
											}
										}
									} else {
										if (counterC < 6 && counterB > 0) {
											counterC++;
											counterB--;
										}
										bonus = 13;
									}
								} else {
									if (animationFrame > 0 && counterB > 0) {
										animationFrame--;
										counterB--;
									}
									bonus = 12;
								}
							}
						} else if (counterC - animationFrame <= comboCount) {
							counterB = comboCount - (counterC - animationFrame);
							if (gravity == 2) {
								bonus = 18;
							} else if (bossTimer != 2 && cursorCol >= animationFrame) {
								bonus = 12;
							} else {
								bonus = 13;
							}
							bossTimer = 10;
						}
					} else if (gravity != 1) {
						comboCount--;
						if (counterC - animationFrame == 1) {
							int cell = animationFrame * 11 + (comboCount - 1) * 66;
							if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 2) {
								comboCount--;
							}
						}
						if (comboCount - counterB == 1) {
							bossTimer = -1;
						}
					}
				} else {
					counterB--;
					if (counterC - animationFrame == 1) {
						int cell = animationFrame * 11 + counterB * 66;
						if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 0) {
							counterB--;
						}
					}
					bossTimer = 3;
				}
			}
		}
		else if ((canvas.dirtyMask & canvas.anchorRightEdge) > 0) {
			if (gravity == 3) {
				if (counterC < 6 && counterB > 0 && (comboCount == 6 && counterC < 6 || comboCount < 6 && counterC == 6)) {
					counterC++;
					counterB--;
					bossTimer = 10;
					bonus = 13;
				} else if (comboCount < 6 && counterC < 6) {
					counterC++;
					comboCount++;
					bossTimer = 10;
					bonus = 14;
				}
			} else {
				if (gravity == 1) {
					if (counterB < 6 && boardCells[lastIndex + 9] == 2) {
						bossTimer = 1;
					} else {
						bossTimer = 3;
					}
				}
				if (bossTimer != -1 && bossTimer != 2 || counterC >= 6) {
					if (bossTimer != -1 && bossTimer != 0 || counterC - animationFrame <= 1) {
						if (bossTimer != 3 && bossTimer != 1) {
							if (bossTimer == 10) {
								if (bonus != 13 && bonus != 18 && (bonus != 17 && bonus != -1 || counterB <= 0)) {
									if (bonus != 14 && bonus != 16 && (bonus != 17 && bonus != -1 || comboCount >= 6)) {
										if (bonus != 11 && bonus != 17) {
											if (bonus == 12 || bonus == 15) {
												int cell = (endRow - 1) * 66 + (endCol - 1) * 11;
												if (boardCells[cell + 2] == 3) {
													animationFrame = counterC - 2;
													counterB = comboCount - 2;
													gravity = 3;
													bossTimer = 10;
													bonus = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 1) {
													animationFrame = counterC - 1;
													counterB = comboCount - 2;
													gravity = 2;
													bossTimer = bonus = -1;
													snapped = 1;
												} else {
													animationFrame = counterC - 1;
													bossTimer = 3;
												}
											}
										} else {
											int cell = cursorRow2 * 66 + (endCol - 1) * 11;
											if (boardCells[cell + 2] == 3) {
												animationFrame = counterC - 2;
												comboCount = counterB + 2;
												gravity = 3;
												bossTimer = 10;
												bonus = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 1) {
												animationFrame = counterC - 1;
												comboCount = counterB + 2;
												gravity = 2;
												bossTimer = bonus = -1;
												snapped = 1;
											} else {
												animationFrame = counterC - 1;
												bossTimer = 1;
											}
										}
									} else {
										if (counterC < 6 && comboCount < 6) {
											counterC++;
											comboCount++;
										}
										bonus = 14;
									}
								} else {
									if (counterC < 6 && counterB > 0) {
										counterC++;
										counterB--;
									}
									bonus = 13;
								}
							}
						} else if (comboCount - counterB <= 6 - animationFrame) {
							counterC = animationFrame + (comboCount - counterB);
							if (gravity == 1) {
								bonus = 17;
							} else if (bossTimer != 1 && cursorRow >= counterB) {
								bonus = 13;
							} else {
								bonus = 14;
							}
							bossTimer = 10;
						}
					} else if (gravity != 2) {
						animationFrame++;
						if (comboCount - counterB == 1) {
							int cell = animationFrame * 11 + counterB * 66;
							if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 1) {
								animationFrame++;
							}
						}
						if (counterC - animationFrame == 1) {
							bossTimer = -1;
						}
					}
				} else {
					counterC++;
					if (comboCount - counterB == 1) {
						int cell = (counterC - 1) * 11 + counterB * 66;
						if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 0) {
							counterC++;
						}
					}
					bossTimer = 2;
				}
			}
		}

		boolean valid = true;
		// Any edge past the 6x6 board discards the move.
		if (animationFrame < 0 || counterB < 0 || counterC > 6 || comboCount > 6) {
			valid = false;
			resetCounters();
		}
		// Only three shapes are kept: a single column taller than one cell, a single row wider
		// than one cell, or a square.
		if ((counterC - animationFrame != 1 || comboCount - counterB <= 1) && (counterC - animationFrame <= 1 || comboCount - counterB != 1)
				&& counterC - animationFrame != comboCount - counterB) {
			valid = false;
		}
		// the left and right columns of the new area must not cut through a block
		if (valid) {
			// Edges are cell offsets. For rows 1 to 3 and columns 2 to 4, the scan covers offsets
			// 66 up to 198, with left column 22 and right column 33.
			int top = counterB * 66;
			int bottom = comboCount * 66;
			int left = animationFrame * 11;
			int right = (counterC - 1) * 11;
			int pos = top;
			while (pos < bottom) {
				int val1 = boardCells[pos + left + 2], val2 = boardCells[pos + left + 9];
				// A right half (orientation 1 or 3) of a type 2 or 3 block in the left column
				// means that block sticks out to the left.
				if ((val1 == 2 || val1 == 3) && (val2 == 1 || val2 == 3)) {
					valid = false;
					break;
				}
				int val3 = boardCells[pos + right + 2], val4 = boardCells[pos + right + 9];
				if ((val3 == 2 || val3 == 3) && (val4 == 0 || val4 == 2)) {
					valid = false;
					break;
				}
				pos += 66;
			}
		}
		// the top and bottom rows of the new area must not cut through a block
		if (valid) {
			int left = animationFrame * 11;
			int right = counterC * 11;
			int top = counterB * 66;
			int bottom = (comboCount - 1) * 66;
			int pos = left;
			while (pos < right) {
				int val1 = boardCells[pos + top + 2], val2 = boardCells[pos + top + 9];
				// Types 1 and 3 with orientation 0 or 1 are lower halves, so they must not sit in
				// the top row.
				if ((val1 == 1 || val1 == 3) && (val2 == 0 || val2 == 1)) {
					valid = false;
					break;
				}
				int val3 = boardCells[pos + bottom + 2], val4 = boardCells[pos + bottom + 9];
				if ((val3 == 1 || val3 == 3) && (val4 == 2 || val4 == 3)) {
					valid = false;
					break;
				}
				pos += 11;
			}
		}
		if (valid) {
			cursorCol2 = animationFrame;
			cursorRow2 = counterB;
			endCol = counterC;
			endRow = comboCount;
			resetCounters();
			// The direction state moves into action and bossPhase, where the next move and the
			// commit on the cursor key read it.
			action = bossTimer;
			bossPhase = bonus;
			bossTimer = bonus = -1;
			// The edge checks already ruled out a right half in the left column. So a 2x1
			// selection starting on type 2 is one whole horizontal block, and it is treated as a
			// block selection rather than a strip.
			if (endCol - cursorCol2 == 2 && endRow - cursorRow2 == 1) {
				int cell = cursorRow2 * 66 + cursorCol2 * 11;
				if (boardCells[cell + 2] == 2) {
					resetCounters();
					gravity = 2;
					action = bossPhase = bossTimer = bonus = -1;
					snapped = 1;
				}
			} else if (endCol - cursorCol2 == 1 && endRow - cursorRow2 == 2) {
				int cell = cursorRow2 * 66 + cursorCol2 * 11;
				if (boardCells[cell + 2] == 1) {
					resetCounters();
					gravity = 1;
					action = bossPhase = bossTimer = bonus = -1;
					snapped = 1;
				}
			}
		}
		// gravity is cleared unless a snap happened or the working rectangle still equals the
		// selection.
		if (snapped == 0 && (cursorCol2 != animationFrame || cursorRow2 != counterB || endCol != counterC || endRow != comboCount)) {
			gravity = 0;
		}
	}

	/**
	 * Routes a key press by mode. Only the cursor bit matters in modes 5 and 11 and while codeEnd
	 * is 5. Otherwise, direction bits move the selection one cell at a time, or resize it through
	 * updateParticles when altTheme is set.
	 */
	private void handleInput(int keys) {
		final GameEngine me = canvas;
		if (mode == 4) {

		} else if (mode == 5) {
			if ((keys & me.cursor) > 0) {
				if (codeEnd == 11) {
					resetTimer();
				} else {
					active = false;
				}
			}
		} else if (mode == 11 || codeEnd == 5) {
			if ((keys & me.cursor) > 0) {
				resetTimer();
			}
		} else {
			if (!altTheme) {
				boolean refresh = false;
				// The block type comes from the bottom-left cell of the selection. The first step
				// collapses the selection to a single cell before moving.
				int blockType = boardCells[(endRow - 1) * 66 + cursorCol2 * 11 + 2];
				if ((me.dirtyMask & me.anchorBottomRight) > 0) {
					if (blockType == 1) {
						cursorRow2++;
					} else if (blockType == 2) {
						// cursorCol remembers which column of a two-wide block the cursor was on,
						// so collapsing keeps that cell.
						if (cursorCol == cursorCol2) {
							endCol--;
						} else {
							cursorCol2++;
						}

					} else if (blockType == 3) {
						if (cursorCol == cursorCol2) {
							endCol--;
						} else {
							cursorCol2++;
						}
						cursorRow2++;
					}
					// The step is taken only inside the board. At the edge, the selection is
					// rebuilt around the kept cell.
					if (endRow < 6) {
						cursorRow2++;
						endRow++;
					}
					refresh = true;
				} else if ((me.dirtyMask & me.anchorLeftEdge) > 0) {
					if (blockType == 1) {
						if (cursorRow == cursorRow2) {
							endRow--;
						} else {
							cursorRow2++;
						}
					} else if (blockType == 2) {
						endCol--;
					} else if (blockType == 3) {
						endCol--;
						if (cursorRow == cursorRow2) {
							endRow--;
						} else {
							cursorRow2++;
						}
					}
					if (cursorCol2 > 0) {
						cursorCol2--;
						endCol--;
					}
					refresh = true;
				} else if ((me.dirtyMask & me.anchorTopLeft) > 0) {
					if (blockType == 1) {
						endRow--;
					} else if (blockType == 2) {
						if (cursorCol == cursorCol2) {
							endCol--;
						} else {
							cursorCol2++;
						}

					} else if (blockType == 3) {
						if (cursorCol == cursorCol2) {
							endCol--;
						} else {
							cursorCol2++;
						}
						endRow--;
					}
					if (cursorRow2 > 0) {
						cursorRow2--;
						endRow--;
					}
					refresh = true;
				} else if ((me.dirtyMask & me.anchorRightEdge) > 0) {
					if (blockType == 1) {
						if (cursorRow == cursorRow2) {
							endRow--;
						} else {
							cursorRow2++;
						}
					} else if (blockType == 2) {
						cursorCol2++;
					} else if (blockType == 3) {
						cursorCol2++;
						if (cursorRow == cursorRow2) {
							endRow--;
						} else {
							cursorRow2++;
						}
					}
					if (endCol < 6) {
						cursorCol2++;
						endCol++;
					}
					refresh = true;
				}
				if (refresh) {
					cursorCol = cursorCol2;
					cursorRow = cursorRow2;
					// lastIndex keeps this cell's offset so updateParticles can later read its
					// orientation.
					lastIndex = cursorRow2 * 66 + cursorCol2 * 11;
					int cell = cursorRow2 * 66 + cursorCol2 * 11;
					gravity = boardCells[cell + 2];
					int orientation = boardCells[cell + 9];
					action = bossPhase = bossTimer = bonus = -1;
					// Widens the selection to the whole block under the cell. Orientation says
					// which part of the block the cell is. For a vertical block, 2 is the top
					// half. For a horizontal block, 1 is the right half. For a 2x2 block, 2, 3, 0
					// and 1 are top-left, top-right, bottom-left and bottom-right.
					if (gravity == 1) {
						if (orientation == 2) {
							endRow++;
						} else {
							cursorRow2--;
						}
					} else if (gravity == 2) {
						if (orientation == 1) {
							cursorCol2--;
						} else {
							endCol++;
						}
					} else if (gravity == 3) {
						if (orientation == 3) {
							cursorCol2--;
							endRow++;
						} else if (orientation == 1) {
							cursorCol2--;
							cursorRow2--;
						} else if (orientation == 2) {
							endCol++;
							endRow++;
						} else {
							endCol++;
							cursorRow2--;
						}
						// A 2x2 block starts in square mode with action 10.
						action = 10;
						bossPhase = bossTimer = bonus = -1;
					}
				}
			} else {
				updateParticles();
			}
			// The cursor key toggles between moving and resizing. Turning resizing off in mode 1
			// commits the selection.
			if ((keys & me.cursor) > 0) {
				altTheme = !altTheme;
				if (!altTheme) {
					if (mode == 1 && !finished) {
						resetCounters();
						switch (action) {
							case 0:
							case 1:
							case 2:
							case 3:
								// A strip commit (direction 0 to 3) sets codeEnd to 4.
								codeEnd = 4;
								break;
							case 10:
								if (bossPhase != -1) {
									// A square commit counts only when bossPhase holds a square
									// state. The time is stored and codeEnd becomes 5, which the
									// cursor key later leaves through resetTimer.
									lastFrameMs = System.currentTimeMillis();
									codeEnd = 5;
								}
								break;
							default:
								break;
						}
					} else {
						advanceCursor();
					}
				}
			}
			// Only this branch clears the direction bits. The earlier mode branches leave
			// dirtyMask as it is.
			me.dirtyMask = 0;
		}
	}
}
