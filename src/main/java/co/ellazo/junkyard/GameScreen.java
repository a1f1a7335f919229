package co.ellazo.junkyard;

import co.ellazo.junkyardtom.JunkyardTom;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;

public class GameScreen implements Screen, InputProcessor {

	// Time in ms after which a held touch counts as a long press.
	private static final int TURBOTIME = 500;
	public static float FPS = 16F;

	private int level = 1;
	private JunkyardController controller;
	private JunkyardRenderer renderer;
	private imGDXMap world;
	private boolean dragging = false;
	private Vector2 dragStart = new Vector2();
	private Vector2 dragEnd = new Vector2();

	private long frameCount = 0;
	private long lastRedrawMS = 100;
	private boolean useAltRate = true;
	private boolean ignoreTouchUp = false;
	private long lastDragChange;
	private int lastDragX;
	private int lastDragY;

	/**
	 * For debugging only! Enables the debug keyboard shortcuts.
	 */
	private boolean testMode = false;

	private Vector2 lastDragClick;

	private float cumulativeDrag = 0;

	private JunkyardTom core;

	public GameScreen(JunkyardTom app) {
		this.core = app;

	}

	@Override
	public void show() {

		//Initialising the world.
		LevelGenerator generator = new LevelGenerator();
		generator.GenerateDemo(level, 0);
		world = new imGDXMap();
		world.setDemoMode(true);
		world.setGenerator(generator);
		world.Load(generator.getModXML());

		//Creating renderer.
		//The active main map needs access to the current renderer, but also needs to be set as input processor.
		renderer = new JunkyardRenderer(world, false);
		setController(new JunkyardController(world, this, renderer));
		world.setEventReceiver(controller);

		Gdx.input.setCatchBackKey(true);
		Gdx.input.setInputProcessor(this);

		controller.loadNewLevel();
        world.startLevel();
		controller.checkDemoOverlay();

	     world.setSessionVars(new OGDLDocument());

	     controller.initAssetCheck();

	}

	public void updateFPS(float fps) {

		float upper = 25f;
		if(Gdx.app.getType()==Application.ApplicationType.Android)
			upper = 16f;

		if(fps>upper)
			fps=upper;
		if(fps<4f)
			fps=4f;

		FPS = fps;

		if(controller.world!=null)
			controller.world.setActualFPS(fps);

	}

    @Override
    public void render(float delta) {

		world.setLevel(Integer.toString(getLevel()));

		float frameTime = 1/FPS;
        if(delta < frameTime)
        {
            try {
                Thread.sleep((long) (1_000 * (frameTime - delta)));
            }
            catch(InterruptedException e) {
                // Ignore
            }
        }

        long begin = System.currentTimeMillis();

        // We use the entire screen as canvas so we clear it for every new frame, otherwise
        // we would have prior frames leaking through to the new frame.
        Gdx.gl.glClearColor(0,0,0,1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		renderer.render();

		long end = System.currentTimeMillis();
		long diff = end - begin;
		lastRedrawMS = (lastRedrawMS + diff) / 2;

		if(useAltRate) {
			float fps = 1000f / lastRedrawMS;
			updateFPS(fps);
		}

		if(dragging) {
			if(System.currentTimeMillis()-lastDragChange > TURBOTIME) {
				touchUp( lastDragX, lastDragY,0,0);
				ignoreTouchUp=true;
			}
		}

		frameCount++;

    }

    @Override
    public void resize(int width, int height) {
    	renderer.setSize(width, height);
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		//TODO Can probably be moved up one level
		boolean handled = true;
		if (keycode == Input.Keys.MENU) {
			if (controller.status == JunkyardController.GameStatus.PAUSED) {
				controller.status = JunkyardController.GameStatus.PLAYING;
				controller.renderInGameControls();
			}
			else if (controller.status == JunkyardController.GameStatus.PLAYING &&
					!controller.world.isDemoMode()) {
				controller.status = JunkyardController.GameStatus.PAUSED;
				controller.renderInGameControls();
			}
			else if (controller.status == JunkyardController.GameStatus.PLAYING &&
					controller.world.isDemoMode()) {
				//Menu in demo mode shows the start screen.
				doHandleDemoUIClick("");
			}
		}
		else if (keycode == Input.Keys.BACK) {
			//Back in the pause menu resumes the game.
			if (controller.status == JunkyardController.GameStatus.PAUSED) {
				controller.status = JunkyardController.GameStatus.PLAYING;
				controller.renderInGameControls();
			}
			else if (controller.status == JunkyardController.GameStatus.PLAYING &&
					!controller.world.isDemoMode()) {
				doHandleUIClick("exit");
			}
			else if (controller.status == JunkyardController.GameStatus.PLAYING &&
					controller.world.isDemoMode()) {
				doHandleDemoUIClick("quit");
			}
		}
		else
			handled = false;

		//It may be more appropriate to return the result from each specific key handler, but for now, I guess this is the
		//general version.
		return handled;
	}

	@Override
	public boolean keyTyped(char character) {
		if(!isDemoMode()) {
		if (this.controller.status == JunkyardController.GameStatus.PROMPT) {
				// Enter confirms the input, even if the input string is empty.
				if (character == '\r' || character == '\n') {
					this.controller.input.setValue(this.controller.inputVariable, this.controller.inputString);
					this.controller.loadPreviousStatus();
					renderer.getUi().remove("__userinput__");
					this.controller.doneInput();
				}
				else if (character == '\b') {
					if (this.controller.inputString.length() > 0) {
						this.controller.inputString = P.Delete(this.controller.inputString,
								P.Length(this.controller.inputString) - 1, 1);
					}
					this.controller.updateInput();
				}
				else {
		            // Add a character if the input field still has room.
		            if (this.controller.inputMaxLength > this.controller.inputString.length()) {
		                this.controller.inputString += character;
		            }
					this.controller.updateInput();
				}
		} else if (testMode) {
			if (character == 'p') { // pause
				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					this.controller.status = JunkyardController.GameStatus.PAUSED;
				} else if (this.controller.status == JunkyardController.GameStatus.PAUSED) {
					this.controller.status = JunkyardController.GameStatus.PLAYING;
				}

			} else if (character == 'r') {

				// restart
				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					this.controller.status = JunkyardController.GameStatus.RESTART;
				}

			} else if (character == 'w') { // win
				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					world.setGameState("won");
				}

			} else if (character == 'l') { // levels

				// goto specific level
				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					this.controller.requestInput(
							"Enter level: ", "goto.level", "1", 3);
				}

			} else if (character == 'z') {

				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					this.controller.world.Load("config/demo/demo007.xml");
				}

			} else if (character == 'c') { // credits

				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					this.controller.world
							.setPowerupCredit(this.controller.world.getPowerupCredit() + 1);
					this.controller.renderInGameControls();
				}

			} else if (character == 's') { // save

				// store state
				if (this.controller.status == JunkyardController.GameStatus.PLAYING) {
					this.controller.saveGame();
				}

			}
		}
		}
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {

		dragging=true;
		dragStart = renderer.ScreenPosToVector2(screenX, screenY);
		cumulativeDrag = 0;
		lastDragChange = System.currentTimeMillis();
		lastDragX = screenX;
		lastDragY = screenY;
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {

		boolean handled = true;

	    // Ignore a touch up if it's specifically flagged as overriden.
		if (this.ignoreTouchUp) {
			this.ignoreTouchUp = false;
			return handled;
		}
		dragging=false;

        if (controller.status == JunkyardController.GameStatus.VIDEO) {
        	renderer.videoFrame=renderer.videoFrameCount;
    		if(!controller.isMusicOn())
    			controller.doMusicStop();
    		controller.getActionQueue().setNextProcessTime(0);
    		return handled;
    	}
    	if(!world.isDemoMode()) {
	    	if (controller.status == JunkyardController.GameStatus.PRESCREEN) {
	    		controller.overlayDisplayDuration = 0;
	    		return handled;
	    	}
	    	if (controller.status == JunkyardController.GameStatus.HELP) {
		    	controller.status = JunkyardController.GameStatus.PAUSED;
	    		return handled;
	    	}
	    	if (controller.status == JunkyardController.GameStatus.REWIND) {
	    		controller.abortRewind = true;
	    		controller.getActionQueue().empty();
	    		return handled;
	    	}
	    	if (controller.status == JunkyardController.GameStatus.VICTORIUS
	    	||  controller.status == JunkyardController.GameStatus.LC_ENDSTAGE) {
	    		controller.setNextStateCheck(System.currentTimeMillis());
	    		controller.doTextClear(controller.renderer.getUi());
	    		controller.dumpOverlays();
	    	    controller.stopAllSounds();
	    		controller.getActionQueue().empty();
	    		return handled;
	    	}
	    	if (controller.status == JunkyardController.GameStatus.CAUGHT) {
	    		controller.setNextStateCheck(System.currentTimeMillis());
	    		controller.doTextClear(controller.renderer.getUi());
	    		controller.dumpOverlays();
	    		controller.stopAllSounds();
	    		controller.getActionQueue().empty();
	    		return handled;
	    	}
    	}

		dragging=false;
		dragEnd = renderer.ScreenPosToVector2(screenX, screenY);

		Vector2 click = renderer.ScreenPosToVector2(screenX, screenY);
		L.d("Vector2 click position is x = " + click.x + ", y = " + click.y);
				imLayerStack layer = this.getRenderer().getUi().isLayerClicked(click);

				if (layer != null &&
					controller.status == JunkyardController.GameStatus.PROMPT &&
					layer.getTag().equals("__keyboard__") &&
					cumulativeDrag < 2)
					softKeyboardKeypress(click, layer);
				else if (layer != null &&
						controller.status == JunkyardController.GameStatus.PROMPT &&
						layer.getTag().equals("__backspace__"))
				    softKeyboardBackspace();
				else if (layer != null &&
						controller.status == JunkyardController.GameStatus.PROMPT &&
						layer.getTag().equals("__pointer__"))
					softKeyboardInsertPointed();
				else if (layer != null &&
						controller.status == JunkyardController.GameStatus.PROMPT &&
						layer.getTag().equals("__enter__"))
					softKeyboardEnterPressed();
				else if (!isDemoMode() &&
						(this.getController().status == JunkyardController.GameStatus.PLAYING ||
					     this.getController().status == JunkyardController.GameStatus.PAUSED)) {
	                	if (layer != null && ( this.getController().status == JunkyardController.GameStatus.PAUSED ||
	                			               layer.getTag().equals("musictoggle") ||
	                			               layer.getTag().equals("pause") ||
	                			               layer.getTag().equals("retry") ||
	                			               layer.getTag().equals("powerup") ) ) {
	                		doHandleUIClick(layer.getTag());
	                	}
	                	else if (this.getController().status != JunkyardController.GameStatus.PAUSED) {
						if (!renderer.isZoom() && renderer.zoomComplete()) {
							imPosition pos = renderer.ScreenPosToXY(screenX, screenY);
							Vector2 vec = new Vector2(pos.X(), -pos.Y());
							renderer.lookAtFluid(vec);
						}
						else {
							imPosition pos = renderer.ScreenPosToXY(screenX, screenY);
							if (pos != null) {
								movePlayerBasedOnTouch(pos);
							}
							renderer.lookStandard();
						}
	                }
	        }
                    else {
                    	if (isDemoMode())
                    	{
                    		L.d("click in demo mode");

                    		if(layer!=null)
                    		{
                    			L.d("Clicked layer with info = " + layer.getTag());
                    			doHandleDemoUIClick(layer.getTag());
                    		}
                    	}
                    }

		return false;

	}

	public void softKeyboardEnterPressed() {
		this.controller.input.setValue(this.controller.inputVariable, this.controller.inputString);
		this.controller.loadPreviousStatus();
		renderer.getUi().remove("__userinput__");
		renderer.getUi().remove("__keyboard__");
		renderer.getUi().remove("__backspace__");
		renderer.getUi().remove("__enter__");
		renderer.getUi().remove("__inputprompt__");
		renderer.getUi().remove("__pointer__");
		renderer.getUi().remove("__cursor__");
		this.controller.doneInput();
	}

	public void softKeyboardInsertPointed() {
		// Inserts the keyboard character shown at the center of the screen.
		int px = Gdx.app.getGraphics().getWidth()/2;
		int py = Gdx.app.getGraphics().getHeight()/2;
		Vector2 click2 = renderer.ScreenPosToVector2(px, py);
		L.d("Vector2 click position is x = " + click2.x + ", y = " + click2.y);
		imLayerStack layer = this.getRenderer().getUi().isLayerClicked(click2);

		if (layer != null && layer.getTag().equals("__keyboard__")) {
			char c = layer.isCharClicked(click2);
			if (c != '\u0000' && this.controller.inputMaxLength > this.controller.inputString.length()) {
				this.controller.inputString += c;
				this.controller.updateInput();
			}
		}
	}

	public void softKeyboardBackspace() {
		if (this.controller.inputString.length() > 0) {
			this.controller.inputString = P
					.Delete(this.controller.inputString,
							this.controller.inputString.length() - 1, 1);
		}
		this.controller.updateInput();
	}

	public void softKeyboardKeypress(Vector2 click, imLayerStack l) {
		char c = l.isCharClicked(click);
		if (c != '\u0000' && this.controller.inputMaxLength > this.controller.inputString.length()) {
			P.writeln("!!! =====> During prompt virtual keyboard received keypress: "
							+ c);
			this.controller.inputString += c;
			this.controller.updateInput();
		}
	}

	void doHandleDemoUIClick(String tag) {
		if (tag.equals("easy") || tag.equals("normal") || tag.equals("hard")) {
			world.generator.clearBonus();
			world.purgeAchievements();
			world.clearTempAchievements();
			world.setDemoMode(false);
			world.setDifficulty(tag);
			controller.gameInit();
			controller.status = JunkyardController.GameStatus.CHECKPRESCREEN;
			world.getGenerator().setBonusPiles(0);
			world.getGenerator().GenerateGame(getLevel(), world.getLevelOffset());
			world.Load(world.getGenerator().getModXML());
			renderer.refreshBackdrops();
			world.recalibrate();
			world.setSessionVars(new OGDLDocument());
			controller.setNextStateCheck(System.currentTimeMillis());
			world.resetStageCounters();
		} else if (tag.startsWith("ad:")) {
			String linky = tag.replaceFirst("ad:", "");
			core.open(linky);
		} else if (tag.equals("quit")) {
			controller.wipeGame();
			controller.status = JunkyardController.GameStatus.QUITAD;
			controller.setNextStateCheck(0);
		}
        else if (tag.equals("new")) {
        	controller.discardSave();
        	showStartScreen();
		}
        else if (tag.equals("resume")) {
        	if(controller.hasSavedGame())
        		controller.checkResume();
			else
				doHandleDemoUIClick("");
		}
        else
        	showStartScreen();
	}

	public void showStartScreen() {

    	String scr = "game_main_init3";
    	if(controller.hasSavedGame())
    		scr = "resume";
        controller.setOverlay(scr);

	}

	private void doHandleUIClick(String tag) {
		controller.lastIntroTime = System.currentTimeMillis();
		if (tag.equals("pause")) {
			if (controller.status == JunkyardController.GameStatus.PLAYING) {
				controller.status = JunkyardController.GameStatus.PAUSED;
				controller.renderInGameControls();
				renderer.lookStandard();
			}
			else if (controller.status == JunkyardController.GameStatus.PAUSED) {
				controller.status = JunkyardController.GameStatus.PLAYING;
				controller.renderInGameControls();
			}
		}
		else if (tag.equals("retry")) {
			controller.status = JunkyardController.GameStatus.RESTART;
		}
		else if (tag.equals("powerup")) {
			controller.world.buyPowerup();
			controller.renderInGameControls();
			imObjectArray arr = controller.world.MatchingObjects("behaviour=" + "hero");
			imPosition pos = new imPosition();
			imObject hero = arr.get(0);
			pos.setX(hero.X());
			pos.setY(hero.Y());

			if (hero.getDestination() == false) {
				hero.setDestination(pos);
				hero.runTriggers();
			}
			new imEvent(hero, null, "insert_coin", "insert_coin",
					new imParamArray());
		} else if (tag.equals("help")) {
			renderer.lookStandard();
			controller.status = JunkyardController.GameStatus.HELP;
		} else if (tag.equals("exit")) {
			controller.wipeGame();
			world.setDemoMode(true);
            controller.loadNewLevel();
        	controller.setOverlay("init");
			controller.prepareDemo();
			controller.doMusicChange(world.Config(), world.Music());
			controller.checkDemoOverlay();
	        world.setSessionVars(new OGDLDocument());
        } else if (tag.equals("musictoggle")) {
            controller.toggleMusic();
			controller.renderInGameControls();
        }
	}

	private void movePlayerBasedOnTouch(imPosition pos) {
		// search for clicked object
		if (this.controller.isKamikazeMode()) {
			return;
		}
		imObjectArray heroes = world.ObjectsOfType("behaviour="
				+ "hero", null);

		if (heroes.size() > 0) {
			imObject hero = heroes.get(0);

			// search for object in clicked area
			long dst = 30 * 30;
			imObject clicky = null;
			imPosition target = new imPosition();
			target.setX(pos.X());
			target.setY(pos.Y());

			// go through whole map
			for (imObject obj : world.Objects()) {

				// skip hero
				if (obj == hero) {
					continue;
				}

				// skip non obstructing enemies
				if (!obj.Alignment().equals("evil") || obj.Obstruction()) {

					// skip closed exits
					if (!obj.Behaviour().equals("exit")
							|| obj.State().equals("open")) {

						// calculate distance for objects found
						int dx = Math.abs(pos.X() - obj.X());
						int dy = Math.abs(pos.Y() - obj.Y());
						long distance = Math.round(Math.sqrt(dx * dx + dy * dy));
						if (distance < dst) {

							// remember as target
							target.setX(obj.X());
							target.setY(obj.Y());
							dst = distance;
							clicky = obj;
						}
					}
				}
			}

			int thr = 1;
			if(!renderer.zoomComplete()) thr=3;
			if (dst <= thr) {  // a level of accuracy for touch

				// walk to object and activate it
				hero.setDestination(target);
                new imEvent(hero, clicky, "accept",
                        "Set destination for " + clicky.Name(),
                        new imParamArray());

                // A long press triggers kamikaze mode.
  				if ((System.currentTimeMillis()-lastDragChange) > TURBOTIME) {
					if (world.getMode().equals("standard")) {
						new imEvent(hero, clicky, "kamikaze",
								"KAMIKAZE! for " + clicky.Name(),
								new imParamArray());
						this.controller.setKamikaze(true);
					}
					else {
	                    // otherwise say the hero cannot do that
	                    new imEvent(hero, null, "reject", "Invalid destination",
	                            new imParamArray());
					}
				}
			} else {

				// otherwise say the hero cannot do that
				new imEvent(hero, null, "reject", "Invalid destination",
						new imParamArray());
			}
		}

	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {

		lastDragX = screenX;
		lastDragY = screenY;

		L.d("Touch dragged: screenX = " + screenX + ", screenY = " + screenY +
				" / pointer = " + pointer);
		if (dragging
				&& controller.status == JunkyardController.GameStatus.PROMPT) {
			Vector2 click = renderer.ScreenPosToVector2(screenX, screenY);
			imLayerStack layer = this.renderer.getUi().isLayerClicked(click);
			if (layer != null && layer.getTag().equals("__keyboard__")) {
				float len = (float) Math.sqrt((dragStart.x - click.x)
						* (dragStart.x - click.x) + (dragStart.y - click.y)
						* (dragStart.y - click.y));
				float movdir = click.x - dragStart.x;

				if (len > 2) {
					cumulativeDrag += len;
					dragStart = click;
					String s = layer.getText();
					if (movdir > 0) { // right
						char c = s.charAt(s.length() - 1);
						s = P.Delete(s, s.length() - 1, 1);
						s = c + s;
					} else { // left

						char c = s.charAt(0);
						s = P.Delete(s, 0, 1);
						s = s + c;
					}
					layer.setText(s);
				}

			}

		} else if( dragging && controller.status == JunkyardController.GameStatus.PLAYING &&
				(!world.isDemoMode()) && this.renderer.isZoom() ) {

			Vector2 click = renderer.ScreenPosToXYFrac(screenX, screenY);

			// Dragging near a screen edge pans the camera.
			Vector2 ccposorig = new Vector2(renderer.getCam().position.x, renderer.getCam().position.y);
			Vector2 ccpos = new Vector2(renderer.getCam().position.x, renderer.getCam().position.y);
			if (screenX > renderer.getWidth() *.9f)
				ccpos.x += +1;
			if (screenX < renderer.getWidth() *.1f)
				ccpos.x -= 1;
			if (screenY > renderer.getHeight() *.9f)
				ccpos.y -= 1;
			if (screenY < renderer.getHeight() *.1f)
				ccpos.y += +1;

			if (ccpos.x != ccposorig.x || ccpos.y != ccposorig.y) {
				this.renderer.lookAtInstant(ccpos);
				this.renderer.setZoom(true);
			}

			if (lastDragClick != null &&
				(click.x != lastDragClick.x || click.y != lastDragClick.y)) {
					lastDragChange = System.currentTimeMillis();
			}

			lastDragClick = click;
		}

		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		int amount = (int) amountY;

		L.d("Mouse wheel scrolled = " + amount);
		this.renderer.adjustZoom(amount);

		return false;
	}

	public JunkyardController getController() {
		return controller;
	}

	public void setController(JunkyardController controller) {
		this.controller = controller;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public imGDXMap getWorld() {
		return world;
	}

	public void setWorld(imGDXMap world) {
		this.world = world;
	}

	public JunkyardRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(JunkyardRenderer renderer) {
		this.renderer = renderer;
	}

	public JunkyardTom getCore() {
		return core;
	}

	public void setCore(JunkyardTom core) {
		this.core = core;
	}

	public boolean isDemoMode() {
		return this.world.isDemoMode();
	}

	public void setDemoMode(boolean demomode) {
		this.world.setDemoMode(demomode);
	}

	public long getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(long frameCount) {
		this.frameCount = frameCount;
	}

}
