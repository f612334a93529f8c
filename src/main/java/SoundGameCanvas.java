/*
 * Runs a higher-or-lower digit game on a full-screen Nokia canvas, with double-buffered painting,
 * a key-to-bitmask input layer and a small cache of Nokia Sound objects. Each key press is folded
 * into keyState and handed to processInput, which moves a phase machine from options to bet to
 * wave to result. A game thread calls update for the timed phase changes and repaints through
 * paintFrame into backBuffer. The shared GameState supplies ints, images and sound bytes, and its
 * screen field decides between game drawing and intro drawing. The constructor binds state,
 * loadResources must load the images before the game screen paints, and the first startThread call
 * only loads the intro, so the game loop starts on the second call.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundGameCanvas  extends FullCanvas implements Runnable{     
  /**
   * Created in bindState at the canvas size; paint draws the whole frame here and then copies it
   * to the screen in one drawImage, so only finished frames are shown.
   */
  Image backBuffer=null;        
  /**
   * The screen field of this object selects the drawing path in paintFrame and paintIntro, and the
   * object supplies the ints, images and sound bytes read by loadResources, loadFromState and
   * playSound.
   */
  public GameState state;                
  Vector items = new Vector();
  Vector sounds = new Vector();//кэш звуков
  Vector soundIds = new Vector(); //идентификаторы звуков
  Vector soundTypes = new Vector(); //формат звука
  Vector spareList;
  /**
   * gameLoop keeps running only while its own thread is this field and the field is non-null, so
   * nulling or replacing it ends that loop after the current frame.
   */
  public Thread gameThread = null;
  /**
   * Target frame length in ms for gameLoop's sleep; at 0 every sleep falls to the 5 ms floor.
   */
  int frameDelayMs=0;
  /**
   * When true, the direction and fire game actions set the FLAG_ALT_* bits instead of the numeric
   * ones, and processInput tests only FLAG_NUM2_UP, FLAG_NUM8_DOWN and FLAG_NUM5_FIRE.
   */
  boolean altKeyMode = false;

  public  byte[] data;
  /**
   * Each flag is its own power of two, one bit of keyState, so held keys can be ORed together and
   * tested with &. Keys 2, 4, 5, 6 and 8 share their bit with the matching direction or fire
   * action.
   */
  public static  final int FLAG_NUM0=1;
  public static  final int FLAG_NUM1=2;
  public static  final int FLAG_NUM2_UP=4;
  public static  final int FLAG_NUM3=8;
  public static  final int FLAG_NUM4_LEFT=16;
  public static  final int FLAG_NUM5_FIRE=32;
  public static  final int FLAG_NUM6_RIGHT=64;
  public static  final int FLAG_NUM7=128;                	
  public static  final int FLAG_NUM8_DOWN=256;
  public static  final int FLAG_NUM9=512;
  public static  final int FLAG_STAR=1024;
  public static  final int FLAG_POUND=2048;
  public static  final int FLAG_4096=4096;                	
  public static  final int FLAG_8192=8192;
  public static  final int FLAG_CUSTOM_KEY0=16384;
  public static  final int FLAG_CUSTOM_KEY1=32768;
  public static  final int FLAG_65536=65536;    
  public static  final int FLAG_131072=131072;
  public static  final int FLAG_262144=262144;
  public static  final int FLAG_524288=524288;                	
  public static  final int FLAG_1048576=1048576;
  public static  final int FLAG_2097152=2097152;
  public static  final int FLAG_ALT_LEFT=4194304;
  public static  final int FLAG_ALT_RIGHT=8388608;    
  public static  final int FLAG_ALT_UP=16777216;
  public static  final int FLAG_ALT_DOWN=33554432;
  public static  final int FLAG_ALT_FIRE=67108864;
  public static  final int FLAG_2_ALT=2;


  /**
   * Both are 0 until loadFromState fills them, and keyPressed tests them only when the code
   * matched none of the standard keys.
   */
  int[] customKeys = new int[2]; //кастомные кейкоды.
  
  
  
 /**
  * keyPressed ORs bits into this mask and passes the whole value to processInput; keyReleased
  * resets it.
  */
 protected long keyState;
   /**
    * Must run before the first paint, because besides storing state it creates backBuffer from the
    * current canvas size and paint dereferences it.
    */
   public void bindState(GameState state){   
        this.state    =  state;                         
        backBuffer=Image.createImage(getWidth(),getHeight());
  }                

  Thread initThread = null;
  int counter = 0;

  
  Image introImage = null;
  boolean firstStart = true;


    boolean quitRequested = false;

  
       /**
        * paintFrame renders into backBuffer's Graphics and the finished image is then copied to
        * the top-left corner of the screen.
        */
       public  void paint(Graphics g)
         {               
                                           
                 paintFrame( backBuffer.getGraphics());                            
  
                  g.drawImage(backBuffer,0,0, Graphics.TOP | Graphics.LEFT);      
          
         }                
    

    
    
    
    /**
     * Plays the sound for soundId once, after stopping every cached sound, and returns at once
     * when sound is off in state. A new id is built from GameState.getData and the state's sound
     * type, then cached and played.
     */
    public void playSound(int soundId)
    {
                           
                           if(!state.soundEnabled)return;   //звук выключен
          
                         stopSounds();  
                         
                         Sound sound = null;
                      // Integer compares by value in indexOf, so a fresh Integer finds the one
                      // stored when the sound was cached.
                      if (soundIds.indexOf(new Integer(soundId)) > -1)
                      {
                                  
                                  // Index i in soundIds, soundTypes and sounds belongs to one
                                  // sound id, so the Sound is read at the position found in soundIds.
                                            
                                                        try
                                                        {                        
                                                                sound = (Sound)sounds.elementAt(soundIds.indexOf(new Integer(soundId)));
                                                                sound.play(1);
                                                        }catch(Exception e) {
                                                        }                         
                                            
                      }else
                      {
                                    // Only types 2 and 4 build a Sound. With any other type sound
                                    // stays null, nothing is cached, and every later call for this
                                    // id comes back to this branch.
                                    byte[] data= GameState.getData(soundId);                                   
                                    int type = state.getSoundType();
                                    

                                            if(type == 2) 
                                                {
                                                   // The constructor sits outside the try, so an
                                                   // exception it throws leaves playSound uncaught.
                                                   // Once built, the Sound is cached before play, so a
                                                   // failing play still leaves it stored under this id.
                                                   sound = new Sound(data,1);
                                                        try
                                                        {          
                                                                sounds.addElement(sound);
                                                                sound.play(1);

                                                        }catch(Exception e) {                                                        
                                                        System.out.println("PS: "+e);
                                                        }                         
                                                        
                                                } 
                                     

                                             if(type == 4) 
                                                {
                                                   sound = new Sound(data,5);
                                                        try
                                                        {
                                                                
                                                                sounds.addElement(sound);
                                                                sound.play(1);		
           

                                                        }catch(Exception e) {                                                        
                                                        System.out.println(e);
                                                        }                                                         
                                                        
                                                }                                              
                                     // The id and type are recorded only once the Sound is cached, so
                                     // a later call with this id takes the cached branch and reads
                                     // its own Sound.
                                     if(sound != null)
                                     {
                                     soundIds.addElement(new Integer(soundId));
                                     soundTypes.addElement(new Integer(type));
                                     }
                      }
                                      
                      
   }                
    
  /**
   * Stops each cached Sound in cache order; with an empty cache it does nothing.
   */
  public void stopSounds()
    {
       
                            for (int i = 0; i < sounds.size(); i++) 
                            {                      
                                    Sound sound = (Sound)sounds.elementAt(i);
                                    sound.stop();
                            } 
       }                



   /**
    * Binds state, which creates backBuffer, keeps GameState.getData(5) in data and reads the two
    * custom key codes from ints 5000 and 5001; a stored 65530 gives key code -6.
    */
   public void loadFromState(GameState state)
  {        
      
     
            bindState(state);
            
            data = GameState.getData(5);
            
            
                for(int i = 0; i < 2; i++) 
                {
                        // кейкоды хранятся со смещением 65536
                        customKeys[i] = state.getInt(5000 + i) - 65536;                     
                }
 
                                                
  }                
  
  
  
  /**
   * Each pass measures the time since the previous pass, calls update, then repaint and
   * serviceRepaints so the frame is painted before the sleep. The sleep is frameDelayMs minus this
   * pass's time, never under 5 ms: frameDelayMs 40 and a 12 ms pass sleep 28 ms, while a 50 ms
   * pass sleeps 5.
   */
  public void gameLoop() {
    long time1 = System.currentTimeMillis();
    long time2 = time1;
    // Tested on every pass, so stopThread, by nulling gameThread, or startThread, by replacing it,
    // makes this thread leave the loop after its current frame.
    while (Thread.currentThread() == gameThread && gameThread != null) {
      time1 = System.currentTimeMillis();
      int deltaTime = (int) (time1 - time2);
      time2 = time1;
      update(deltaTime);
      repaint();
      serviceRepaints();
      try {
        Thread.currentThread().sleep(Math.max(5, frameDelayMs - (System.currentTimeMillis() - time1)));
      } catch(Exception e) {}
    }
  } 
  

  
   /**
    * Empty hook that keyReleased calls with the mask once it is cleared; it is public and not
    * final, so a subclass can override it.
    */
   public void onKeyStateChanged(long keyState) {}                
        

        /**
         * Sets the pressed key's bits without clearing the others, so keys held together add up,
         * and hands the full mask to processInput. The method is final, so subclasses cannot
         * change this mapping.
         */
        public final void keyPressed(int keyCode)
        {        
                                                int code = 0;
                                                // getGameAction throws IllegalArgumentException for
                                                // a code that is not a valid key. The catch leaves
                                                // code 0, which matches no action, so only the
                                                // key-code chain below applies.
                                                try{ code = this.getGameAction(keyCode); }catch(Exception e){}
                                                if(code == Canvas.LEFT){ 
                                                   if (altKeyMode)
                                                        keyState |= FLAG_ALT_LEFT;
                                                    else
                                                        keyState |= FLAG_NUM4_LEFT;
                                                }else                   if(code == Canvas.RIGHT){ if (altKeyMode)
                                                        keyState |= FLAG_ALT_RIGHT;
                                                    else
                                                        keyState |= FLAG_NUM6_RIGHT;
                                                }else   
                                                if(code == Canvas.UP){ if(altKeyMode)
                                                        keyState |= FLAG_ALT_UP;
                                                    else
                                                        keyState |= FLAG_NUM2_UP;
                                                }else   
                                                if(code == Canvas.DOWN){ if(altKeyMode) 
                                                        keyState |= FLAG_ALT_DOWN;
                                                    else
                                                        keyState |= FLAG_NUM8_DOWN;
                                                }else   
                                                if(code == Canvas.FIRE){ if(altKeyMode) 
                                                        keyState |= FLAG_ALT_FIRE;
                                                    else
                                                        keyState |= FLAG_NUM5_FIRE;
                                                }
                        
                                                        
                                                 // This chain tests the raw key code on its own. A
                                                 // numeric key that is also mapped to a game action
                                                 // sets the same bit twice, which changes nothing.
                                                 if(keyCode == Canvas.KEY_NUM0) keyState |= FLAG_NUM0;
                                                else       if(keyCode == Canvas.KEY_NUM1) keyState |= FLAG_NUM1;
                                                else  if(keyCode == Canvas.KEY_NUM2) keyState |= FLAG_NUM2_UP;
                                                else   if(keyCode == Canvas.KEY_NUM3) keyState |= FLAG_NUM3;
                                                else   if(keyCode == Canvas.KEY_NUM4) keyState |= FLAG_NUM4_LEFT;
                                                else    if(keyCode == Canvas.KEY_NUM5) keyState |= FLAG_NUM5_FIRE;
                                                else   if(keyCode == Canvas.KEY_NUM6) keyState |= FLAG_NUM6_RIGHT;
                                                else   if(keyCode == Canvas.KEY_NUM7) keyState |= FLAG_NUM7;
                                                else   if(keyCode == Canvas.KEY_NUM8) keyState |= FLAG_NUM8_DOWN; 
                                                else   if(keyCode == Canvas.KEY_NUM9) keyState |= FLAG_NUM9;
                                                else     if(keyCode == Canvas.KEY_POUND) keyState |= FLAG_POUND;
                                                else       if(keyCode == Canvas.KEY_STAR) keyState |= FLAG_STAR;
                                                else
                                                 if(keyCode == customKeys[0])  keyState |= FLAG_CUSTOM_KEY0;
                                                else   if(keyCode == customKeys[1])  keyState |= FLAG_CUSTOM_KEY1;
         
                                                // processInput receives the mask by value.
                                                // handleCustomKey may zero the field, but the switch
                                                // in processInput still works on this copy.
                                                processInput(keyState);                                 
         }         
         
        /**
         * Final, like keyPressed. The result goes to onKeyStateChanged, not to processInput.
         */
        public final void keyReleased(int keyCode)
        {
                          // The mask is zeroed before the per-key clearing below, so after any
                          // release keyState is 0 and onKeyStateChanged receives 0, even if other
                          // keys are still down.
                          keyState = 0;
                                                
                                                int code = 0;
                                                try{ code = this.getGameAction(keyCode); }catch(Exception e){}
                            
                                                if(code == Canvas.LEFT){ if(altKeyMode) 
                                                      keyState &= ~FLAG_ALT_LEFT;
                                                  else
                                                      keyState  &= ~FLAG_NUM4_LEFT;
                                                }else                   if(code == Canvas.RIGHT){ if(altKeyMode) 
                                                      keyState &= ~FLAG_ALT_RIGHT;
                                                  else
                                                  keyState  &= ~FLAG_NUM6_RIGHT;
                                                }else   
                                                if(code == Canvas.UP){ if(altKeyMode) 
                                                      keyState &= ~FLAG_ALT_UP;
                                                  else
                                                  keyState  &=  ~FLAG_NUM2_UP;
                                                }else   
                                                if(code == Canvas.DOWN){ if(altKeyMode) 
                                                      keyState &= ~FLAG_ALT_DOWN;
                                                  else
                                                  keyState  &=  ~FLAG_NUM8_DOWN;
                                                }else   
                                                if(code == Canvas.FIRE){ if(altKeyMode) 
                                                      keyState &= ~FLAG_ALT_FIRE;
                                                  else
                                                  keyState  &= ~FLAG_NUM5_FIRE;
                                                }
                         
                         
                                                if(keyCode == Canvas.KEY_NUM0)          keyState &= ~FLAG_NUM0;
                                                else     if(keyCode == Canvas.KEY_NUM1)          keyState &= ~FLAG_NUM1;
                                                else      if(keyCode == Canvas.KEY_NUM2 )          keyState &= ~FLAG_NUM2_UP;
                                                else if(keyCode == Canvas.KEY_NUM3 )          keyState &= ~FLAG_NUM3;
                                                else if(keyCode == Canvas.KEY_NUM4)          keyState &= ~FLAG_NUM4_LEFT;
                                                else if(keyCode == Canvas.KEY_NUM5)          keyState &= ~FLAG_NUM5_FIRE;
                                                else   if(keyCode == Canvas.KEY_NUM6)          keyState &= ~FLAG_NUM6_RIGHT;
                                                else   if(keyCode == Canvas.KEY_NUM7)          keyState &= ~FLAG_NUM7;
                                                else   if(keyCode == Canvas.KEY_NUM8)          keyState &= ~FLAG_NUM8_DOWN;  
                                                else   if(keyCode == Canvas.KEY_NUM9)          keyState &= ~FLAG_NUM9;
                                                else     if(keyCode == Canvas.KEY_POUND)          keyState &= ~FLAG_POUND;
                                                else    if(keyCode == Canvas.KEY_STAR)            keyState &= ~FLAG_STAR;
                                                else 
                                                if(keyCode == customKeys[0])  keyState &= ~FLAG_CUSTOM_KEY0;  
                                                else if(keyCode == customKeys[1])  keyState &= ~FLAG_CUSTOM_KEY1;  
         
                                                onKeyStateChanged(keyState);   
         
         
         }        
    
        
        
        public void initWithState(GameState state){                
                //read keys from state
                loadFromState(state);
        }                        
        
        /**
         * The parameter hides the field. When the first custom key's bit is set, command 1 goes to
         * state and keyReleased is called with the mask cast to int as a key code, which leaves
         * the field keyState at 0.
         */
        public void handleCustomKey(long keyState){                
           if((keyState&FLAG_CUSTOM_KEY0)>0)
           { 
               state.processCommand(1);
               keyReleased((int)keyState);
           }
        }
        


    /**
     * The first call starts initThread, which only loads the intro image; each later call starts a
     * new gameThread. A thread that is replaced stops at its next loop check because it is no
     * longer gameThread.
     */
    public void startThread() {
        
        if(firstStart) 
        {
            firstStart = false;
        
            initThread = new Thread(this);
            initThread.start();
        
      } else {
        
        initThread = null;
        gameThread = new Thread(this);
        gameThread.start();                          
      }
    }
    
  /**
   * No thread is interrupted; gameLoop notices the null at its next check, after finishing its
   * current frame and sleep.
   */
  public void stopThread() {       
    gameThread = null;
    initThread = null;
  }        
    
    
  /**
   * Both threads run this same Runnable, and the work is picked by which field holds the current
   * thread. A thread that matches neither returns at once.
   */
  public void run() {
    Thread thr = Thread.currentThread();
    if (thr == initThread) {             
      
      loadIntroImage();
    } else if (thr == gameThread) {
      gameLoop();
    }
  }
  
  // 2nd thread
  
  public void loadIntroImage() {
         
      // Runs on initThread. The repaint lets paintIntro show the image once it has loaded, because
      // paintIntro skips drawing while introImage is null.
      introImage = state.getImage(2);
      repaint();
  }
  
  

  
  /**
   * Called for every screen except 2. The intro image is drawn at the top-left only on screen 7;
   * on any other screen nothing new is drawn over backBuffer.
   */
  public void paintIntro(Graphics g) { 
      g.setClip(0, 0, getWidth(), getHeight());
      if(state.screen == 7)
      {
          if(introImage != null)g.drawImage(introImage, 0, 0, g.LEFT | g.TOP);
          
      }                
      
      
  }
  
  
              /**
               * Only the key codes and backBuffer are set up here; the game-screen images and
               * positions need a separate loadResources call.
               */
              public  SoundGameCanvas(GameState state){
                            
                            initWithState(state);                                                 
                        
         }                


  /**
   * Reloaded from "/girlN.png" on each new level with N = (level - 1) % girlCount; level 10 with 8
   * pictures loads /girl1.png.
   */
  private Image girlImage;
  private Image background;
  private Image leftArrow;
  private Image rightArrow;
  /**
   * A digit value v is drawn from index v - 1. loadResources fills all ten entries from image ids
   * 40 to 49, and randomInt values 1 to 9 use indices 0 to 8.
   */
  private Image[] digitImages;
  private Image waveImage;
  private Image blankDigit;
  private Image yesImage;
  private Image noImage;
  /**
   * Default 8, replaced by state int 11 in loadResources. If it is 0, the modulo throws
   * ArithmeticException inside the try in startGame or processInput, and girlImage keeps its old
   * picture.
   */
  private int girlCount = 8;
  /**
   * Start time of the current timed phase and the time since it; update refreshes elapsedMs on
   * each tick, and the wave blink in paintFrame reads it.
   */
  private long phaseStartMs, elapsedMs;
  private int level = 0;
  private int targetValue;
  private int guessValue;
  /**
   * Correct bets in a row at this level, which is also how many option rectangles drawOptions
   * hides from the end. It grows by at most one per round, and FIRE at level + 3 moves to the next
   * level, so it stays between 0 and options.size().
   */
  private int streak;
  private int phase;
  private int digitWidth, digitHeight;
  /**
   * The bet: leftPressed, set by UP, wins when guess >= target, and rightPressed, set by DOWN,
   * wins when guess <= target.
   */
  private boolean leftPressed, rightPressed;
  /**
   * Each element is a Vector of three Integers: x, y and fill colour.
   */
  private Vector options;
  private Random random = new Random();
  private boolean correct;


  private static final int UNUSED_ZERO = 0;
  private static final int PHASE_OPTIONS = 1;
  private static final int PHASE_BET = 2;
  private static final int STATE_THREE = 3;
  private static final int PHASE_WAVE = 4;
  private static final int PHASE_RESULT = 5;

  /**
   * A level shows level + 3 rectangles and needs a streak of level + 3 to advance, so level 1
   * shows 4.
   */
  private static final int EXTRA_OPTIONS = 3;
  /**
   * Arrows are shown during the first half of each 350 ms period of the wave phase.
   */
  private static final int BLINK_PERIOD_MS = 350;
  private static final int UNUSED_2000 = 2000;
  /**
   * The wave phase lasts this plus 500 ms (3500 ms), and the result phase lasts this long.
   */
  private static final int PHASE_DURATION_MS = 3000;
  private static final int UNUSED_10 = 10;
  private static final int UNUSED_6 = 6;

  private GameState resources;

  /**
   * randomInt(0, 5) yields indices 0 to 4, so rectangles take their colour from the first five
   * entries.
   */
  private static final int[] PALETTE =
  {
      0xFF0000,
      0x00FF00,
      0x0000FF,
      0xFF00FF,
      0x00FFFF,
      0xFFFFFF
  };

  private static final int WHITE = 0xFFFFFF;




  /**
   * Must run before the game screen paints. It reads the screen positions from state ints 1 to 10,
   * girlCount from int 11, and every image by id. digitWidth and digitHeight come from the first
   * digit image, and drawWave clips to that size.
   */
  public void loadResources () {
    System.out.println( "initGame" );
    resources = state;
    leftArrowX = state.getInt(1);
    leftArrowY = state.getInt(2);
    rightArrowX = state.getInt(3);
    rightArrowY = state.getInt(4);
    targetX = state.getInt(5);
    targetY = state.getInt(6);
    playerX = state.getInt(7);
    playerY = state.getInt(8);
    resultX = state.getInt(9);
    resultY = state.getInt(10);
    girlCount = state.getInt(11);
    background = this.resources.getImage(3);
    leftArrow = this.resources.getImage(38);
    rightArrow = this.resources.getImage(39);
    yesImage = this.resources.getImage(51);
    noImage = this.resources.getImage(50);
    digitImages = new Image[10];
    for (int i = 0; i < 10; i++) {
      digitImages[i] = this.resources.getImage(i + 40);
    }
    blankDigit = this.resources.getImage(52);
    waveImage = this.resources.getImage(53);
    digitWidth = digitImages[0].getWidth();
    digitHeight = digitImages[0].getHeight();
  }
  public void onPause () {}
  /**
   * Starts a thread, the intro loader on the first call and the game loop after that. Only the
   * first time, it sets up level 1: picture 0, streak 0, a target from 1 to 9, no guess and four
   * rectangles. Later calls only start the thread, so play resumes in the same phase.
   */
  public void startGame () {
    startThread();
    if (notStarted) {
      notStarted = false;
      level = 1;
      try {
        girlImage = Image.createImage("/girl" + ((level - 1) % girlCount) + ".png");
      } catch (Exception e) {

      }
      streak = 0;
      targetValue = randomInt( 1, 10 );
      guessValue = -1;
      options = buildOptions( level );
      // Phases in use: 1 shows the option rectangles, 2 waits for up or down, 4 runs the wave
      // animation and 5 shows the result.
      phase = PHASE_OPTIONS;
    }    }
  public void stopGame () {
    stopThread();
  }
  /**
   * Timing comes from phaseStartMs, not from the elapsedTime argument. The wave turns into the
   * result after 3500 ms. The first tick of the result scores the bet and then clears both bet
   * flags, so later ticks never score again; after 3000 ms the guess becomes the next target.
   */
  public void update (long elapsedTime) {
    elapsedMs = System.currentTimeMillis() - phaseStartMs;
    switch (phase) {
      case PHASE_WAVE: {
        if (elapsedMs >= (PHASE_DURATION_MS + 500)) {
          phaseStartMs = System.currentTimeMillis();
          phase = PHASE_RESULT;
        }        
        break;
      }
      case PHASE_RESULT: {
        if (leftPressed) {
          // Equal digits count as correct in both directions. With target 4 and guess 7, an UP bet
          // adds one to streak and a DOWN bet resets it to 0.
          correct = guessValue >= targetValue;
        }
        if (rightPressed) {
          correct = guessValue <= targetValue;
        }
        if ((leftPressed || rightPressed))  {
          if ( correct )  {
            streak++;
          } else {
            streak = 0;
          }
        }
        leftPressed = false;
        rightPressed = false;
        if (elapsedMs >= PHASE_DURATION_MS) {
          targetValue = guessValue;
          phase = PHASE_OPTIONS;
        }        
        break;
      }
      default: {
        break;

      }
    }
  }
  /**
   * The game is drawn only while state.screen is 2, and each phase draws its own picture first.
   * Anchor 0 places images by their top-left corner.
   */
  public void paintFrame ( Graphics g ) {
    if (state.screen == 2 ) {
      switch (phase) {
        case PHASE_OPTIONS: {
          g.drawImage(girlImage, 0, 0, 0);
          drawOptions( g );
          break;
        }
        case PHASE_BET: {
          g.drawImage(background, 0, 0, 0);
          if (leftPressed) {
            g.drawImage(leftArrow, leftArrowX, leftArrowY, 0);
          }
          if (rightPressed) {
            g.drawImage(rightArrow, rightArrowX, rightArrowY, 0);
          }
          drawGuess( g );
          drawTarget( g );
          break;
        }
        case PHASE_WAVE: {
          g.drawImage(background, 0, 0, 0);
          // True for the first half of each period: at 500 ms, 150 * 2 = 300 <= 350 and the arrow
          // shows; at 600 ms, 250 * 2 = 500 and it is hidden.
          boolean alt = ((elapsedMs % BLINK_PERIOD_MS) * 2) <= BLINK_PERIOD_MS;
          if (leftPressed) {
            if (alt) {
              g.drawImage(leftArrow, leftArrowX, leftArrowY, 0);
            }
          }
          if (rightPressed)  {
            if (alt) {
              g.drawImage(rightArrow, rightArrowX, rightArrowY, 0);
            }
          }
          drawTarget( g );
          drawWave( g );
          break;
        }
        case PHASE_RESULT: {
          g.drawImage(background, 0, 0, 0);
          if (leftPressed) {
            g.drawImage(leftArrow, leftArrowX, leftArrowY, 0);
          }
          if (rightPressed)  {
            g.drawImage(rightArrow, rightArrowX, rightArrowY, 0);
          }
          drawGuess( g );
          drawTarget( g );
          drawAnswer( g, correct );
          break;
        }
        default: {
          break;

        }
      }
    } else {
      paintIntro(g);
    }  
  }
  /**
   * Runs once per key press: custom-key handling first, then the current phase decides. The wave
   * phase ignores keys.
   */
  public void processInput (long keyState) {  
      
                                handleCustomKey(keyState);
     
    switch (this.phase) {
      case PHASE_OPTIONS: {
        // With a full streak, FIRE goes up a level instead of betting. At level 1 with streak 4 it
        // gives level 2, five new rectangles, streak 0, and the phase stays on the options.
        if ((keyState & FLAG_NUM5_FIRE) > 0) {
          if ( streak == (EXTRA_OPTIONS + level) ) {
            level++;
            try {
              girlImage = Image.createImage("/girl" + ((level - 1) % girlCount) + ".png");
            } catch (Exception e) {
            }
            options = buildOptions( level );
            streak = 0;
          } else {
            phase = PHASE_BET;
            rightPressed = false;
            leftPressed = false;
          }
        }
        // Any key in the options phase clears the guess, so the bet screen shows the blank digit.
        guessValue = -1;
        break;
      }
      case PHASE_BET: {
        // If both bits are held, DOWN wins because it is tested second.
        if ((keyState & FLAG_NUM2_UP) > 0) {
          leftPressed = true;
          rightPressed = false;
        }
        if ((keyState & FLAG_NUM8_DOWN) > 0) {
          leftPressed = false;
          rightPressed = true;
        }
        // The guess is drawn here but stays hidden during the wave, because that phase paints the
        // wave over the guess spot instead of calling drawGuess.
        if ((((keyState & FLAG_NUM8_DOWN) > 0) || ((keyState & FLAG_NUM2_UP) > 0)) && (leftPressed || rightPressed)) {
          phaseStartMs = System.currentTimeMillis();
          elapsedMs = 0;
          phase = PHASE_WAVE;
          guessValue = randomInt( 1, 10 );
        }        
        break;
      }
      // Any key ends the result early. FIRE also makes the guess the next target, and other keys
      // go back to the options with the old target.
      case PHASE_RESULT: {
        if ((keyState & FLAG_NUM5_FIRE) > 0) {
          targetValue = guessValue;
        }
        phase = PHASE_OPTIONS;
        phaseStartMs = System.currentTimeMillis();
        break ;
      }
      default: {
        break;
      }
    }
  }
  /**
   * Returns min to max - 1. Random.nextInt() % span lies between -(span - 1) and span - 1, and
   * negating a negative value folds it into 0 to span - 1; randomInt(1, 10) uses span 9 and gives
   * 1 to 9. If max equals min, the remainder by zero throws ArithmeticException.
   */
  private int randomInt( int min, int max ) {
    int rand = random.nextInt() % (max - min);
    if ( rand < 0 ) {
      rand *= -1;
    }
    return rand + min;
  }
  /**
   * Builds level + 3 entries. x stays under width / 2, so a rectangle of half the canvas width
   * still ends inside the canvas, and y works the same way vertically.
   */
  private Vector buildOptions (int level) {
    Vector options = new Vector();
    for (int i = 0; i < (level + EXTRA_OPTIONS); i++) {
      Vector option = new Vector();
      option.addElement( new Integer( randomInt( 0, getWidth() / 2 )) );
      option.addElement( new Integer( randomInt ( 0, getHeight() / 2 )) );
      option.addElement( new Integer( PALETTE[randomInt( 0, 5 )] ) );
      options.addElement( option );
    }
    return options; 
  }
  /**
   * Default positions, replaced by state ints in loadResources.
   */
  private int targetX = 16, targetY = 19;
  private int playerX = 42, playerY = 19;
  private int resultX = 71, resultY = 15;
  private int leftArrowX = 0, leftArrowY = 0;
  private int rightArrowX = 0, rightArrowY = 0;
  // игра ещё не запускалась
  private boolean notStarted = true;
  /**
   * Draws the first options.size() - streak rectangles, each half the canvas size, filled,
   * outlined in white and numbered from 1.
   */
  private void drawOptions (Graphics g) {
    for (int i = 0 ; i < (options.size() - streak); i++) {
      int x = ((Integer) ((Vector)options.elementAt(i)).elementAt(0)).intValue();
      int y = ((Integer) (((Vector)options.elementAt(i)).elementAt(1)) ).intValue();
      int w = getWidth() / 2;
      int h = getHeight() / 2;
      g.setColor( ((Integer) (((Vector)options.elementAt(i)).elementAt(2)) ).intValue() );
      g.fillRect( x, y, w, h );
      g.setColor( WHITE );
      g.drawRect( x, y, w, h );
      // The label is centred horizontally in its rectangle and placed 4 px above its vertical
      // centre.
      g.drawString( (i + 1) + "", getWidth() / 4 + x, getHeight() / 4  + y - 4, g.HCENTER | g.TOP );
    }    
  }
  private void drawTarget (Graphics g) {
    // targetValue comes from randomInt(1, 10) or from a copied guess, so it is 1 to 9 and the
    // index 0 to 8.
    g.drawImage(digitImages[targetValue - 1], targetX, targetY, 0);
  }
  private void drawGuess (Graphics g) {
    if (guessValue != -1) {
      g.drawImage(digitImages[guessValue - 1], playerX, playerY, 0);
    } else {
      g.drawImage(blankDigit, playerX, playerY, 0);
    }    
  }
  /**
   * offset is 0 to digitHeight - 2, so digitHeight must be at least 2 or randomInt divides by
   * zero. The second copy starts exactly where the first one ends, so together they cover the
   * clipped digit cell at any offset.
   */
  private void drawWave (Graphics g) {
    int offset = randomInt(0, ( digitHeight - 1 ));
    g.setClip (playerX, playerY, digitWidth, digitHeight);
    // The clip is restored afterwards so that later drawing on this Graphics is not confined to
    // the digit cell.
    g.drawImage(waveImage, playerX, playerY - offset, 0);
    g.drawImage(waveImage, playerX, (playerY - offset) + digitHeight, 0);
    g.setClip( 0, 0, getWidth(), getHeight() );
  }
  private void drawAnswer (Graphics g, boolean correct) {
    g.drawImage(((correct) ? yesImage : noImage), resultX, resultY, 0);
  }
}
