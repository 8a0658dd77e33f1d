/*
 * Reads map-loading packets from a DataInputStream and writes the results into the GameView given
 * at construction, its scene and dialog, and static fields of Monster, TargetManager and
 * GameScreen. loadState reads one leading byte: 1 starts the first stage, which reads the map
 * header and tile grid, monster collision lists, the map image via loadMapImage, the spawn
 * position and an optional secmod via loadSecMod. Any other value hands the stream to loadStage2,
 * which reads monster types, then NPCs via loadNpcs, then objects via loadObjects, then the enemy
 * count, and sends a reply packet. Every method reads the shared stream in sequence, so the order
 * of its reads must match the packet layout exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MapLoader {
    /**
     * Target of every read; its scene, image slots, map tables and player are replaced while a map
     * loads.
     */
    private GameView game;



	/**
	 * Pairs used by initTileTables: element 0 is a layer passed to jumpToLayer, and element 1
	 * selects the third index of dialog.tileTable.
	 */
	private static final byte[][] tileOffsets = {
		new byte[] {1, 5},
		new byte[] {1, 4},
		new byte[] {0, 6},
		new byte[] {1, 7},
		new byte[] {3, 3},
		new byte[] {3, 1},
		new byte[] {2, 0},
		new byte[] {3, 2},
		new byte[] { 20, 8},
		new byte[] { 19, 9 }
	};

	public MapLoader(GameView game) {
		this.game = game;
	}

	/**
	 * Loops because read may return fewer bytes than asked, copying at most 4096 bytes per pass
	 * until len bytes are collected; for len 10000 the reads are 4096, 4096 and 1808. A len of 0
	 * yields an empty array, and an early end of stream throws EOFException.
	 */
	private static byte[] readBlock(DataInputStream stream, int len) throws IOException {
		if (len < 0) {
			throw new IOException("length " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] buf = new byte[Math.min(len, 4096)];
		int remaining = len;
		while (remaining > 0) {
			int n = stream.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Mode 1 means the image bytes follow in the stream as an int length and data, and are cached
	 * in the record store. Any other mode takes the image from the bundled resource or from the
	 * cache, using flags on the scene.
	 */
	private void loadMapImage(DataInputStream stream) {
		// Without a mode byte this defaults to the opposite of mapImageStored; a failed read keeps that
		// default.
		boolean imageInStream = !game.scene.mapImageStored;
		try {
			imageInStream = stream.readByte() == 1;
		} catch (Exception e) {
			;
		}
		if (imageInStream) {
			try {
				int len = stream.readInt();
				byte[] data = readBlock(stream, len);
				// The image is new only if the current map's id matches none of the cached ids in
				// mapIds.
				boolean isNew = true;
				for (byte i = 0; i < game.mapIdCount; i++) {
					if (game.mapTable[game.currentMap][0] == game.mapIds[i]) {
						isNew = false;
					}
				}
				int index;
				// Only a storeRecord result above 0 counts as stored; only then is the id appended
				// at position mapIdCount and settings saved, so mapIds lists only ids whose
				// records were written.
				if (isNew && (index = GameView.storeRecord(data)) > 0) {
					game.mapIdCount++;
					game.mapIds[game.mapIdCount - 1] = (short) game.mapTable[game.currentMap][0];
					game.saveSettings();
				}
				// Decoded whether or not the record was stored.
				game.mapImages[0] = game.decodeImage(data);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// The map image is either bundled with the game or cached in the record store
		for (byte i = 0; i < game.mapIdCount; i++) {
			// A map id found in the cache marks the image as stored and not bundled, unless the
			// special-map check below marks it bundled.
			if (game.mapIds[i] == game.mapTable[game.currentMap][0]) {
				game.scene.mapImageStored = true;
				game.scene.mapImageBundled = false;
			}
		}
		
		// A special map overrides the cache result, so the bundled resource is used.
		if (game.isSpecialMap(game.currentMap)) { 
			game.scene.mapImageStored = true;
			game.scene.mapImageBundled = true;
		}
		try {
			// mapImageBundled selects the bundled resource; otherwise the image comes from the cached
			// record whose index matches the map id.
			if (game.scene.mapImageBundled) {
				game.mapImages[0] = game.loadImage("/map/" + game.mapTable[game.currentMap][0] + ".yy");
				return;
			}
			// If no cached id matches, mapImages[0] keeps the image it already held.
			for (byte i = 0; i < game.mapIdCount; i++) {
				if (game.mapTable[game.currentMap][0] == game.mapIds[i]) {
					game.mapImages[0] = game.decodeImage(GameView.loadMapRecord(i));
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Decodes tile frames into scene.tileFrames and then sets mapBits to null. A failure leaves
	 * mapBits as it was and puts the exception text into errorText with the prefix "secmod".
	 */
	public final void loadSecMod(DataInputStream stream) {
		try {
			game.scene.tileFrames = game.decodeStream(stream, false);
			game.mapBits = null;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			GameView.errorText = "secmod " + e.toString();
			return;
		}
	}

	/**
	 * A leading byte above 0 means NPC data follows: a TileMap read into npcSprite (created once
	 * and reused), an optional image, then an unsigned count of NPC records.
	 */
	private void loadNpcs(DataInputStream data) {
		try {
			byte b;
			if ((b = data.readByte()) > 0) {
				if (game.scene.npcSprite == null) {
					game.scene.npcSprite = new TileMap(game);
				}
				game.scene.npcSprite.readFrom(data, false);
				// Image bytes are read from the stream only when npcFigureDisplay is 0 and the map
				// is not an item point; in every other case the next field read is the NPC count.
				if (SettingsPage.npcFigureDisplay == 0) {
					if (GameView.isItemPoint(game.currentMap)) {
						game.mapImages[1] = game.loadImage("/map/npc.yy");
					} else {
						short len;
						byte[] tmp = new byte[len = data.readShort()];
						data.readFully(tmp);
						game.mapImages[1] = game.decodeImage(tmp);
					}
				}
				// The count is an unsigned byte, 0 to 255.
				short count = (short) data.readUnsignedByte();
				game.scene.npcSlots = new Settings[count];
				Settings settings = null;
				for (int j = 0; j < count; j++) {
					(settings = new Settings()).mode = data.readShort();
					settings.label = data.readUTF();
					settings.posX = data.readShort();
					settings.posY = data.readShort();
					settings.layer = data.readByte();
					settings.count = (short) data.readByte();
					settings.limit = (short) data.readByte();
					settings.kind = data.readByte();
					settings.dialogId = data.readShort();
					settings.host = data.readUTF();
					// slots[1] is set to -1 before jumpToLayer fills slots from the NPC's layer at
					// frame 0.
					settings.slots = new int[5];
					settings.slots[1] = -1;
					if (game.scene.npcSprite != null) {
						game.scene.npcSprite.jumpToLayer(settings.layer, 0, settings.slots);
					}
					game.scene.npcSlots[j] = settings;
				}
				return;
			}
			return;
		} catch (Exception exception) {
			// Any read error leaves npcSlots partly built and continues loading without a
			// trace.
			return;
		}
	}

	/**
	 * A first byte above 0 means object data is present, and a mode byte of 1 means a sprite and
	 * image follow in the stream. Otherwise only pseudo maps load them from resources named by
	 * mapTable column 3, and other maps keep the previous objectSprite. A second byte then gives
	 * the object count.
	 */
	private void loadObjects(DataInputStream stream) {
		try {
			byte count;
			if ((count = stream.readByte()) > 0) {
				boolean isNew = false;
				if (stream.readByte() == 1) {
					isNew = true;
				}
				if (!isNew) {
					if (game.isPseudoMap(game.currentMap)) {
						game.scene.objectSprite = new TileMap(game);
						game.scene.objectSprite.parseMap(new DataInputStream(getClass().getResourceAsStream("/dat/" + game.mapTable[game.currentMap][3] + ".mdat")), true, false, false);
						game.mapImages[7] = game.loadImage("/img/" + game.mapTable[game.currentMap][3] + ".myy");
					}
				} else {
					game.scene.objectSprite = new TileMap(game);
					game.scene.objectSprite.readFrom(stream, false);
					byte[] tmp;
					int len;
					tmp = new byte[len = stream.readShort()];
					stream.readFully(tmp);
					game.mapImages[7] = game.decodeImage(tmp);
				}
				// The count is a signed byte, so a negative value throws
				// NegativeArraySizeException, which is caught below, and objectSlots keeps its old
				// array.
				count = stream.readByte();
				game.scene.objectSlots = new Settings[count];
				Settings settings = null;
				for (int j = 0; j < count; j++) {
					(settings = new Settings()).mode = stream.readShort();
					settings.posX = stream.readShort();
					settings.posY = stream.readShort();
					settings.layer = stream.readByte();
					settings.count = (short) stream.readByte();
					settings.limit = (short) stream.readByte();
					settings.slots = new int[5];
					settings.slots[1] = -1;
					if (game.scene.objectSprite != null) {
						// Each object starts at a frame chosen by randomInRange over 0 to
						// layerFrameCount - 1 of its layer.
						int frame = GameView.randomInRange(0, game.scene.objectSprite.layerFrameCount(settings.layer) - 1);
						game.scene.objectSprite.jumpToLayer(settings.layer, frame, settings.slots);
					}
					game.scene.objectSlots[j] = settings;
				}
				return;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * For each of the 4 tile maps and each tileOffsets pair, fills two entries at frame 0. For
	 * pair {1, 5}, tileTable[i][0][5][0] gets layer 1 and tileTable[i][1][5][0] gets layer 22.
	 */
	private void initTileTables() {
		try {
			for (byte i = 0; i < 4; i++) {
				for (byte j = 0; j < 10; j++) {
					game.dialog.tileTable[i][0][tileOffsets[j][1]][0][1] = -1;
					game.dialog.tileTable[i][1][tileOffsets[j][1]][0][1] = -1;
					game.tileMaps[i].jumpToLayer(tileOffsets[j][0], 0, game.dialog.tileTable[i][0][tileOffsets[j][1]][0]);
					game.tileMaps[i].jumpToLayer(tileOffsets[j][0] + 21, 0, game.dialog.tileTable[i][1][tileOffsets[j][1]][0]);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Reads the monster type table, then NPCs, objects and the enemy count, rebinds the player
	 * sprite, resets loading flags, sends packet 1005, and restarts or releases routing. A monster
	 * read failure is only printed, so NPC reading continues from wherever the stream stopped.
	 */
	private void loadStage2(DataInputStream data) {
		try {
			try {
				// Monster.typeCount is the number of monster types; all per-type arrays below are
				// sized by it and must be refilled in this order.
				if ((Monster.typeCount = data.readByte()) > 0) {
					game.scene.mapMonsterIds = new int[Monster.typeCount];
					game.scene.mapMonsterDamage = new int[Monster.typeCount];
					game.scene.monsterSprites = new TileMap[Monster.typeCount];
					Monster.sprites = new Image[Monster.typeCount][1][1];
					Monster.typeIds = new short[Monster.typeCount];
					Monster.names = new String[Monster.typeCount];
					Monster.levels = new byte[Monster.typeCount];
					Monster.powers = new int[Monster.typeCount];
					Monster.speeds = new byte[Monster.typeCount];
					Monster.weights = new byte[Monster.typeCount];
					Monster.defenses = new byte[Monster.typeCount];
					Monster.widths = new byte[Monster.typeCount];
					Monster.heights = new byte[Monster.typeCount];
					Monster.roles = new byte[Monster.typeCount];
					for (int i = 0; i < Monster.typeCount; i++) {
						Monster.typeIds[i] = data.readShort();
						Monster.names[i] = data.readUTF();
						Monster.levels[i] = data.readByte();
						Monster.powers[i] = data.readInt();
						Monster.speeds[i] = data.readByte();
						Monster.defenses[i] = data.readByte();
						Monster.weights[i] = data.readByte();
						Monster.widths[i] = data.readByte();
						Monster.heights[i] = data.readByte();
						// The width and height are read first and only then overridden with 20 by
						// 40, so the stream stays aligned.
						if (SettingsPage.monsterFigureDisplay == 1) {
							Monster.widths[i] = 20;
                            Monster.heights[i] = 40;
                        }
                        Monster.roles[i] = data.readByte();
						game.scene.mapMonsterIds[i] = Monster.typeIds[i];
						game.scene.mapMonsterDamage[i] = 0;
						if (game.scene.monsterSprites[i] == null) {
						game.scene.monsterSprites[i] = new TileMap(game);
						}
						// Sprite data is always consumed from the stream. When
						// monsterFigureDisplay is not 0, the sprite is parsed again from
						// /dat/m.dat, which replaces it.
						game.scene.monsterSprites[i].parseMap(data, false, true, false);
						if (SettingsPage.monsterFigureDisplay == 0) {
							// Dual maps load each monster image from a resource named by type id;
							// other maps read a short length and the bytes from the stream.
							if (game.isDualMap(game.currentMap)) {
								Monster.sprites[i] = game.decodeStream(new DataInputStream(getClass().getResourceAsStream("/map/monster" + Monster.typeIds[i] + ".mod")), true);
							} else {
								short len;
								byte[] tmp = new byte[len = data.readShort()];
								data.readFully(tmp);
								Monster.sprites[i] = game.decodeStream(new DataInputStream(new ByteArrayInputStream(tmp)), false);
							}
						} else {
							game.scene.monsterSprites[i].parseMap(new DataInputStream(getClass().getResourceAsStream("/dat/m.dat")), true, true, false);
							Monster.sprites[i] = game.decodeStream(new DataInputStream(getClass().getResourceAsStream("/map/m.mod")), true);
						}
					}
				}
			} catch (Exception exception) {
					exception.printStackTrace();
				}

				loadNpcs(data);
				loadObjects(data);
				game.player.setTileMap(game.tileMaps[game.player.spriteType]);
				game.player.setBounds(game.tileMaps[game.player.spriteType]);
				initTileTables();
				// A signed byte; each enemy gets one fresh Monster, and a count of zero or below
				// sets monsters to null.
				game.scene.enemyCount = (short) data.readByte();
				System.out.println("enemyNum:" + game.scene.enemyCount);
				if (game.scene.enemyCount > 0) {
					TargetManager.monsters = new Monster[game.scene.enemyCount];
					for (int i = 0; i < TargetManager.monsters.length; i++) {
						TargetManager.monsters[i] = new Monster(game);
					}
				} else {
					TargetManager.monsters = null;
				}
				game.dialog.drawPhase = 7;
				game.teleporting = false;
				if (game.player.getStat((byte) 16) > 0) {
					game.player.leaveScene();
				}
				game.busy = false;
				// A scene of kind 87 is not cleared.
				if (game.scene.kind != 87) {
					game.scene.clearScene();
				}
				game.dialog.drawPhase = 0;
				try {
					DataOutputStream data2;
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					(data2 = new DataOutputStream(bo)).writeShort(1005);
					data2.writeByte(-14);
					PacketSender.send(bo.toByteArray());
					data2.close();
				}  catch (Exception e2) {
					;
				}
				// A nonzero routeResult is reset and the ride released, and auto-routing is then
				// skipped; otherwise routing restarts only if isAutoRouting is set.
				if (game.player.routeResult != 0) {
					game.player.routeResult = 0;
					game.scene.releaseRide();
					return;
				}
				if (!game.player.isAutoRouting) {
					return;
				}
				game.player.routeResult = 0;
				game.player.startAutoRoute();
				return;
		}
		catch (Exception exception) {
			GameView.errorText = "step2 " + exception.toString();
			return;
		}
	}

	
	
	/**
	 * A first byte of 1 runs the first stage here; any other byte passes the rest of the stream to
	 * loadStage2.
	 */
	public final void loadState(DataInputStream data) {
		try {
			byte packetType;
			if ((packetType = data.readByte()) == 1) {
				try {
					int count;
					GameScreen.sceneCache = null;
					game.scene.returnMap = data.readInt();
					game.currentMap = data.readInt();
					game.scene.lastIndex = (short)data.readShort();
					game.scene.tileImages = null;
					if (data != null) {
						try {
							// This short, the short after warpTile, four groups of short, short
							// and UTF, and one more short are read and discarded to keep later
							// fields aligned.
							data.readShort();
 							game.scene.statusText = data.readUTF();
							GameScreen.sceneType = data.readByte();
							GameScreen.sceneSubType = data.readByte();
							if (game.scene.helper == null) {
								game.scene.helper = new TargetManager(game);
							}
							game.scene.warpTile = (short)data.readShort();
							data.readShort();
							for (int i = 0; i < 4; i++) {
								data.readShort();
								data.readShort();
								data.readUTF();
							}
							data.readShort();
							game.scene.tileRows = (byte)data.readByte();
							game.scene.tilesPerRow = (byte)data.readByte();
							// Pixel size is tile count times tile size: 20 rows give 20 *
							// tileHeight.
							game.scene.mapHeight = (short)(game.scene.tileRows * GameScreen.tileHeight);
							game.scene.mapWidth = (short)(game.scene.tilesPerRow * GameScreen.tileWidth);
							game.scene.layerCount = (byte)data.readByte();
							game.scene.tileData = new short[game.scene.tileRows * game.scene.tilesPerRow];
							game.scene.secondLayer = null;
							int i;
							for (i = 0; i < game.scene.tileRows * game.scene.tilesPerRow; i++) {
								game.scene.tileData[i] = (short)data.readShort();
								byte b3;
								// Bits 11 to 14 (mask 0x7800) give a value from 0 to 15; a tile of
								// 0x1800 gives 3. The last nonzero value in the grid is kept in
								// byteA.
								if ((b3 = (byte)((game.scene.tileData[i] & 0x7800) >> 11)) > 0) {
									game.scene.byteA = b3;
								}
							}
							// A second layer of shorts is present only when layerCount exceeds 1.
							if (game.scene.layerCount > 1) {
								game.scene.secondLayer = new short[game.scene.tileRows * game.scene.tilesPerRow];
								for (i = 0; i < game.scene.tileRows * game.scene.tilesPerRow; i++) {
									game.scene.secondLayer[i] = (short)data.readShort();
								}
							}
							// The warp pixel position is computed only when the dialog panel has a
							// positive redrawCount, which is then reset to 0.
							if ((game.dialog == null) || (game.dialog.panel == null) || (game.dialog.panel.redrawCount <= 0)) {
							} else {
								game.dialog.panel.redrawCount = 0;
								// warpTile is a linear tile index: column = index % tilesPerRow and
								// row = index / tilesPerRow; for 30 tiles per row, index 65 is
								// column 5, row 2.
								game.warpX = (short)(((game.scene.warpTile % game.scene.tilesPerRow) * GameScreen.tileWidth));
								game.warpY = (short)(((game.scene.warpTile / game.scene.tilesPerRow) * GameScreen.tileHeight));
							}
						} catch (Exception exception) {
							Exception e2;
							e2 = exception;
							e2.printStackTrace();
						}
					}
					// Scene type 0 plays the background music; any other type stops it, but only
					// when the music setting is not 0.
					if (GameScreen.sceneType != 0) {
						if (SettingsPage.musicSetting != 0) {
							GameView.stopBgm();
						}
					} else {
						game.playBgm();
					}
					// The remaining map data is read only when teleporting, or when the new map
					// equals the scene's sceneId or returnMap; otherwise loading is cancelled.
					if ((game.teleporting) || (game.currentMap == game.scene.sceneId) || (game.currentMap == game.scene.returnMap)) {
						data.readShort();
						try {
							// Three lists, each entry three shorts and an active flag; a length of
							// 0 or below leaves that list null.
							game.scene.monsterCollision = new short[3][][];
							game.scene.monsterActive = new boolean[3][];
							for (int i = 0; i < 3; i++) {
								short len;
								if ((len = (short)data.readShort()) > 0) {
									game.scene.monsterCollision[i] = new short[len][3];
									game.scene.monsterActive[i] = new boolean[len];
									for (int j = 0; j < len; j++) {
										game.scene.monsterCollision[i][j][0] = (short)data.readShort();
										game.scene.monsterCollision[i][j][1] = (short)data.readShort();
										game.scene.monsterCollision[i][j][2] = (short)data.readShort();
										game.scene.monsterActive[i][j] = data.readByte() == 1;
									}
								}
							}
							count = (short)data.readShort();
							for (int i = 0; i < count; i++) {
								short index = (short)data.readShort();
								try {
									// Marks the listed tiles by setting bit 0x8000; an index
									// outside tileData is printed and skipped.
									game.scene.tileData[index] = (short)((game.scene.tileData[index] | 0x8000));
								} catch (Exception exception) {
									System.out.println("index:"+index+" "+game.scene.tileData.length);
								}
							}
							count = (short)data.readShort();
							game.scene.tileIds = new short[count];
							for (int i = 0; i < count; i++) {
								short tileId = (short)data.readShort();
								game.scene.tileIds[i] = tileId;
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						loadMapImage(data);
						game.scene.spawnTile = (short)data.readShort();
						game.player.routeTargetKey = -1L;
						game.player.routeTargetId = -1L;
						game.player.routeTarget = null;
						game.player.routeCommand = -1;
						// enterAtWarp puts the player on warpTile instead of the sent position, and is
						// then cleared; atWarp keeps it for the edge turn below.
						boolean atWarp = game.scene.enterAtWarp;
						if (atWarp) {
							game.scene.enterAtWarp = false;
							game.scene.spawnTile = game.scene.warpTile;
						}
						game.player.posX = (short)(((game.scene.spawnTile % game.scene.tilesPerRow) * GameScreen.tileWidth));
						game.player.posY = (short)(((game.scene.spawnTile / game.scene.tilesPerRow) * GameScreen.tileHeight));
						// Teleporting replaces the spawn position with warpX and warpY, which the
						// header step computed earlier.
						if (game.teleporting) {
							game.teleporting = false;
							game.player.posX = game.warpX;
							game.player.posY = game.warpY;
							game.tileMaps[game.player.spriteType].jumpToLayer(PlayerCharacter.adjustSpriteIndex((byte) 1, game.player.direction, game.player.classId), 0, game.player.animState);
						}
						game.player.setPosition(game.player.posX, game.player.posY);
						// Unless entering at the warp, a player within two tiles of the left edge
						// is turned to direction 1, and one within two tiles of the right edge to
						// direction 3.
						if (!atWarp) {
							if (game.player.posX <= 2 * GameScreen.tileWidth) {
								game.player.direction = 1;
								game.player.turnPhase = 1;
							} else if (game.player.posX >= game.scene.mapWidth - 2 * GameScreen.tileWidth) {
								game.player.direction = 3;
								game.player.turnPhase = 3;
							}
						}
						game.scene.loadingText = data.readUTF();
						// One entry per screen column, each set to the same fixed value.
						game.mapBits = new int[GameView.screenWidth];
						for (int i = 0; i < game.mapBits.length; i++) {
							game.mapBits[i] = -1433958521;
						}
						game.scene.kind = 4;
						// The secmod loads only when buildingFigureDisplay is 0. A map without an
						// item reports the scene loaded at once, a special map reads a bundled
						// resource, and others read the record whose id matches.
						if (SettingsPage.buildingFigureDisplay == 0) {
							if (!game.scene.hasItem(game.currentMap)) {
								game.scene.byteH = 0;
								game.scene.sendSceneLoaded();
							} else if (game.isSpecialMap(game.currentMap)) {
								loadSecMod(new DataInputStream(getClass().getResourceAsStream("/map/" + game.mapTable[game.currentMap][0] + ".mod")));
							} else {
								for (byte cn = 0; cn < game.mapRecordCount; cn++) {
									if (game.mapTable[game.currentMap][0] == game.mapRecordIds[cn]) {
										loadSecMod(new DataInputStream(new ByteArrayInputStream(GameView.loadRecord(cn))));
									}
								}
							}
						}
					} else {
						game.scene.kind = 4;
						game.scene.cancelLoading();
						game.busy = false;
					}
				} catch (Exception exception) {
					GameView.errorText = "step1 " + exception.toString();
				}
				// Runs after the first stage even if it failed, then clears sentFlag and
				// pendingMap.
				game.sendPacket((byte) 2, (byte) 0, game.sentFlag);
				game.sentFlag = false;
				game.pendingMap = -1;
				return;
			}
			loadStage2(data);
			return;
		}
		catch (Exception e) {
			Exception e2;
			e2 = e;
			e2.printStackTrace();
			return;
		}
		
	}
}
