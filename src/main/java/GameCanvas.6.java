import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds static level state. loadScript builds objects from level records, and startTask, stepTask
 * and stopTask run one byte-coded task from dialogData.
 */
final class GameCanvas extends Canvas implements Runnable
   {

   private static boolean bonusStage;
   private static int eventArg;
   private static int eventOpcode;
   private static int pendingState;
   private static short kernEntries[];
   private static short bonusIds[];
   static Graphics graphics;
   static Sprite sprites[];
   private static Sprite cameraTarget;
   private static boolean isInitialized;
   static int frameCounter;
   public static int mapRows;
   public static int cameraX;
   public static int cameraY;
   static int columnOffsets[];
   static int frameIndex;
   private static long elapsedMillis2;
   private static Sprite2 sprites2[];
   private static int spriteCount;
   public static ActorSprite particles[];
   public static int actorCount;
   static int gold;
   private static int fadeStart;
   private static int fadeMode;
   private static int fadeLevel2;
   static int fadeTimer;
   static int delayFrames;
   static int dirtyFlags;
   private static int saveFlags;
   private static byte dialogData[];
   private static boolean scrolling;
   private static boolean gameOver2;
   private static int taskState2;
   private static int taskOffset;
   private static int hitCount;
   private static int missCount;
   private static int comboStreak;
   private static int shakeAmount;
   private static int camX;
   private static int camY;
   private static int moveTargetX;
   private static int moveTargetY;
   private static int beatTimer;
   static Sprite2 staticActors[];
   private static int animBases[];
   private static int cursorTick;
   static int selectedIndex;
   static int activeOption;
   private static int dialogPos;
   private static int gridCells[][];
   private static int gridOffsetX;
   private static int gridOffsetY;
   private static int gridCosts[][];
   private static int costMultiplier;
   public static int extraFlags;

   // Each record is a count byte followed by that many little-endian shorts;
   // the first five are fixed header values, the rest are type-specific parameters.
   private static void loadScript(byte data[])
   {
       try
       {
           // The two grids are rebuilt only for bonus stages; records 115 and 116 fill them in
           // load order.
           if(bonusStage)
           {
               gridCells = new int[40][];
               gridOffsetX = 0;
               gridCosts = new int[gridOffsetY][];
               costMultiplier = 0;
			}

           sprites2 = new Sprite2[500];
           saveFlags = 0;
           spriteCount = 0;
           short pos = 0;
           while(pos < data.length)  {
               int countPos = pos++;
               short values[] = new short[data[countPos] & 0xff];
               for(int k = 0; k < values.length; k++) {
                 int lowPos = pos++;
                 int highPos = pos++;
                 values[k] = (short)(data[lowPos] & 0xff | (data[highPos] & 0xff) << 8);
			   }

               int valueIndex = 0;
               int typeIndex = valueIndex++;
               short type = values[typeIndex];
               int layerIndex = valueIndex++;
               short layer = values[layerIndex];
               int xIndex = valueIndex++;
               short x = values[xIndex];
               int yIndex = valueIndex++;
               short y = values[yIndex];
               int attributeIndex = valueIndex++;
               short attribute = values[attributeIndex];
               // A record with fewer than five values throws. The empty catch then ends loading
               // silently, and objects created from earlier records are kept.
               short params[] = new short[values.length - 5];
               for(int k = 0; k < params.length; k++)
                   params[k] = values[valueIndex++];

               Sprite2 obj = null;
               switch(type)
               {
               default:
                   obj = new Sprite2(9, type, x, y, params);
                   break;

               case 12: // '\f'
                   if(params[0] == 25 || params[0] == 36 || params[0] == 41)
                       obj = new Sprite2(45, type, x, y, params);
                   else
                   if(params[0] == 10 || params[0] == 11)
                       obj = new Sprite2(62, type, x, y, params);
                   else
                       obj = new Sprite2(9, type, x, y, params);
                   break;

               case 6: // '\006'
                   obj = new Sprite2(9, type, x, y, params);
                   break;

               case 28: // '\034'
                   obj = new Sprite2(29, type, x, y, params);
                   break;

               case 16: // '\020'
               case 17: // '\021'
               case 18: // '\022'
               case 21: // '\025'
               case 46: // '.'
               case 57: // '9'
               case 58: // ':'
                   obj = new Sprite2(9, type, x, y, params);
                   break;

               case 8: // '\b'
               case 31: // '\037'
                   int actorType = 19211;
                   if(type == 31)
                       actorType = 19212;
                   ActorSprite actor = new ActorSprite();
                   actor.setup(actorType, x, y, layer, params);
                   // actorCount counts the type 8 and 31 actors added here. They are also set up
                   // as ordinary objects after the switch.
                   insertObject(particles, actor, actorCount, actorCount);
                   actorCount++;
                   obj = actor;
                   break;

               case 11: // '\013'
                   obj = new Sprite2(22, type, x, y, params);
                   break;

               case 35: // '#'
                   // The type is rewritten to 11, so the sheet lookup and the bit set after the
                   // switch use 11, not 35.
                   type = 11;
                   obj = new Sprite2(44, 11, x, y, params);
                   break;

               case 0: // '\0'
                   // A later type 0 or type 41 record replaces the Sprite2.stats set by an earlier
                   // one.
                   obj = Sprite2.stats = new GameStats();
                   Sprite2.stats.init(18954, x, y, params[0] != 0, params[1], params[4]);
                   break;

               case 41: // ')'
                   obj = Sprite2.stats = new GameStats();
                   Sprite2.stats.init(100, x, y, false, params[0], params[1]);
                   break;

               case 24: // '\030'
                   obj = new Sprite2(33, type, x, y, params);
                   break;

                case 34:
                   obj = new Sprite2(43, type, x, y, params);
                   break;

                case 42:
                   obj = new Sprite2(54, type, x, y, params);
                   break;

               case 27: // '\033'
                   if(params[0] == 0)
                       obj = new Sprite2(42, type, x, y, params);
                   else
                   if(params[0] == 25 || params[0] == 38 || params[0] == 39)
                       obj = new Sprite2(56, type, x, y, params);
                   else
                       obj = new Sprite2(9, type, x, y, params);
                   break;

               case 50: // '2'
                   obj = new Sprite2(60, type, x, y, params);
                   break;

               case 45: // '-'
                   obj = new Sprite2(55, type, x, y, params);
                   break;

               case 112: 
                   obj = new Sprite2(41, type, x, y, params);
                   break;

               case 36: // '$'
                   obj = new Sprite2(48, type, x, y, params);
                   break;

               case 33: // '!'
                   obj = new Sprite2(40, type, x, y, params);
                   break;

               case 39: // '\''
                   obj = new Sprite2(53, -1, x, y, params);
                   break;

               case 40: // '('
                   obj = new Sprite2(39, type, x, y, params);
                   break;

               case 105: 
                   obj = new Sprite2(25, type, x, y, params);
                   break;

               case 104: 
                   obj = new Sprite2(24, type, x, y, params);
                   break;

               case 47: // '/'
                   if(params[0] >= 6)
                       obj = new Sprite2(136, type, x, y, params);
                   else
                       obj = new Sprite2(111, type, x, y, params);
                   break;

               case 26: // '\032'
                   obj = new Sprite2(36, type, x, y, params);
                   break;

               case 43: // '+'
                   obj = new Sprite2(102, type, x, y, params);
                   break;

               case 49: // '1'
                   obj = new Sprite2(57, type, x, y, params);
                   break;

               case 55: // '7'
                   ActorSprite configuredActor = new ActorSprite();
                   configuredActor.configure(2112, x, y, layer, params);
                   obj = configuredActor;
                   break;

               case 56: // '8'
                   obj = new Sprite2(65, type, x, y, params);
                   break;

               case 121: 
                   obj = new Sprite2(58, type, x, y, params);
                   break;

               case 122: 
                   obj = new Sprite2(59, type, x, y, params);
                   break;

               case 109: 
                   obj = new Sprite2(35, type, x, y, params);
                   break;

               case 110: 
                   obj = new Sprite2(37, type, x, y, params);
                   break;

               case 114: 
                   obj = new Sprite2(103, type, x, y, params);
                   break;

               case 23: // '\027'
                   break;

               case 108:
               case 113:
                   break;

               case 38: // '&'
                   obj = new Sprite2(50, type, x, y, params);
                   break;
               case 54: // '6'
                   obj = new Sprite2(133, type, x, y, params);
                   break;

               case 101: // 'e'
                   obj = new Sprite2(19, -1, x, y, params);
                   break;

               case 102: // 'f'
                   obj = new Sprite2(20, -1, x, y, params);
                   break;

               case 123: // '{'
                   obj = new Sprite2(137, type, x, y, params);
                   break;

               case 115: // 's'
                   if(bonusStage)
                   {
                       gridCells[gridOffsetX] = new int[4];
                       // Rounds to the nearest multiple of 22, then converts to 8.8 fixed point.
                       // For example x 30 gives 22 and then 5632, and x 33 gives 44 and then
                       // 11264. The multiplication binds tighter than the shift.
                       gridCells[gridOffsetX][0] = ((x + 11) / 22) * 22 << 8;
                       gridCells[gridOffsetX][1] = ((y + 11) / 22) * 22 << 8;
                       gridCells[gridOffsetX][2] = ((x + params[0] + 11) / 22) * 22 << 8;
                       gridCells[gridOffsetX][3] = ((y + params[1] + 11) / 22) * 22 << 8;
                       gridOffsetX++;
                   }
                   break;

               case 116: // 't'
                   if(bonusStage)
                   {
                       gridCosts[costMultiplier] = new int[4];
                       gridCosts[costMultiplier][0] = ((x + 11) / 22) * 22 << 8;
                       gridCosts[costMultiplier][1] = ((y + 11) / 22) * 22 << 8;
                       gridCosts[costMultiplier][2] = ((x + params[0] + 11) / 22) * 22 << 8;
                       gridCosts[costMultiplier][3] = ((y + params[1] + 11) / 22) * 22 << 8;
                       costMultiplier++;
                   }
                   break;

               case 118: 
                   obj = new Sprite2(113, type, x, y, params);
                   break;

               case 107: 
                   obj = new Sprite2(28, type, x, y, params);
                   break;

               case 119: 
                   obj = new Sprite2(118, type, x, y, params);
                   break;

               case 117: 
                   obj = new Sprite2(119, type, x, y, params);
                   break;

               case 106: 
                   obj = new Sprite2(27, type, x, y, params);
                   break;

               case 59: // ';'
                   obj = new Sprite2(17219, type, x, y, params);
                   break;

               case 9: // '\t'
                   obj = new Sprite2(17168, type, x, y, params);
                   break;

               case 10: // '\n'
                   obj = new Sprite2(17169, type, x, y, params);
                   break;

               case 48: // '0'
                   obj = new Sprite2(101, type, x, y, params);
                   break;
               }
               if(obj != null)
                   {obj.setAttribute(attribute);
                   obj.layer = layer;
                   if(type < sprites.length)  {
                       // A long shift uses only the low six bits of type, so types 64 and up share
                       // bits with lower types; type 112 sets bit 48.
                       obj.sheet = sprites[type];elapsedMillis2 |= (long)(1L << (type));}
                   }

               // Indices run from 0 in load order and count created objects only. Records that
               // create nothing (types 23, 108, 113, 115, 116) take no index.
               if(obj != null)
                   obj.index = saveFlags++;
           }

       }
       catch(Exception ex) { }
   }

   /**
    * dialogData holds one skipped byte, then tasks, each a two-byte unsigned length followed by
    * that many bytes. Task i is found by skipping i whole tasks. A negative i clears movement and
    * returns false. scrolling is set in both cases.
    */
   static boolean startTask(int i)
   {
       if(!scrolling)
           scrolling = true;
       if(i < 0)
       {
           taskState2 = -1;
           moveTargetX = 0;
           moveTargetY = 0;
           beatTimer = 0;
           return false;
       }
       taskState2 = 0;
       taskOffset = 1;
       hitCount = readUnsignedShortAt(dialogData, taskOffset);
       while(taskState2 < i)
       {
           taskState2++;
           taskOffset += 2 + hitCount;
           hitCount = readUnsignedShortAt(dialogData, taskOffset);
       }
       // missCount becomes the cursor at the start of the body and hitCount its exclusive end. For
       // example, task 0 of length 10 has its header at 1 and its body from 3 up to 13, so task
       // 1's header is at 13.
       taskOffset += 2;
       hitCount += taskOffset;
       missCount = taskOffset;
       comboStreak = 0;
       shakeAmount = 0;
       moveTargetX = 0;
       moveTargetY = 0;
       beatTimer = 0;
       staticActors = new Sprite2[40];
       animBases = new int[32];
       // Camera and actor positions are 8.8 fixed point, matching the shift by 8 in opcodes 11, 30
       // and 31.
       camX = cameraX << 8;
       camY = cameraY << 8;
      gameOver2 = false;
       return true;
   }

   /**
    * Acts only while a task is running. If event 19 ran during the task, setPosition(1019, -1) is
    * called on the way out.
    */
   static void stopTask()
   {
       if(!scrolling)
           return;
       scrolling = false;
       pendingState = -1;
       staticActors = null;
       animBases = null;
       if(gameOver2) {
           setPosition(1019, -1);
      }
       gameOver2 = false;
       fadeMode = 0;
   }

   // Executes task opcodes until a wait instruction is hit or the task ends.
   private static void stepTask()
   {
       // The task ends only when the cursor is at the end and no wait remains, so a trailing wait
       // still delays stopTask.
       if(missCount == hitCount && shakeAmount == 0)
       {
           stopTask();
           return;
       }
       if(beatTimer > 0)
       {
           // Moves one beatTimer-th of the remaining distance per call, so the camera lands
           // exactly on the target when beatTimer reaches 1. For example camX 0, target 300 and
           // beatTimer 3 give 100, then 200, then 300.
           camX = (moveTargetX + (beatTimer - 1) * camX) / beatTimer;
           camY = (moveTargetY + (beatTimer - 1) * camY) / beatTimer;
           beatTimer--;
       }
	   Sprite2 sprite=null;
       // Actors flagged 0x20000000 are not updated. Those flagged 0x8000000 restart with zero
       // movement once they are done.
       for(int i = 0; i < 40; i++)
           if((sprite = staticActors[i]) != null && (sprite.flags & 0x20000000) == 0)
           {
               sprite.update();
               if((sprite.flags & 0x8000000) != 0 && sprite.isDone())
               {
                   sprite.reset();
                   sprite.moveX = 0;
                   sprite.moveY = 0;
               }
           }

       do
       {
           // A wait costs one call per unit. If waitFrames is 2 and set in call 1, it blocks the
           // rest of call 1 and all of call 2, and the next opcode runs in call 3. A wait of 0
           // blocks nothing.
           if(shakeAmount > 0)
           {
               shakeAmount--;
               return;
           }
           if(missCount >= hitCount)
               return;
           int opStart = missCount;
           // Actor indices read from the stream are masked to 0..255 but must be below 40 for
           // staticActors, and anim base slots below 32. A larger index throws out of stepTask.
           byte opcode = dialogData[missCount++];
           comboStreak++;
           int eventParam;
           int eventType;
           switch(opcode)
           {
           case 23: // '\027'
               byte addIndex = dialogData[missCount++];
               int addMask = readIntAt(dialogData, missCount);
               missCount += 4;
               staticActors[addIndex & 0xff].flags |= addMask;
               break;

           case 24: // '\030'
               byte removeIndex = dialogData[missCount++];
               int removeMask = readIntAt(dialogData, missCount);
               missCount += 4;
               staticActors[removeIndex & 0xff].flags &= ~removeMask;
               break;

           case 21: // '\025'
               byte newIndex = dialogData[missCount++];
               // read to advance the position; the value itself is not used
               byte newArg = dialogData[missCount++];
               byte newKind = dialogData[missCount++];
               int newX = readUnsignedShortAt(dialogData, missCount);
               missCount += 2;
               int newY = readUnsignedShortAt(dialogData, missCount);
               missCount += 2;
               byte newParam = dialogData[missCount++];
               staticActors[newIndex & 0xff] = new Sprite2(newKind & 0xff, newX, newY, newParam & 0xff);
               // Actors of kind 0 get flag 0x4000000 at creation.
               if((newKind & 0xff) == 0)
                   staticActors[newIndex & 0xff].flags |= 0x4000000;
               break;

           case 22: // '\026'
               byte deleteIndex = dialogData[missCount++];
               staticActors[deleteIndex & 0xff] = null;
               break;

           case 29: // '\035'
               byte resetIndex = dialogData[missCount++];
               staticActors[resetIndex & 0xff].reset();
               break;

           case 26: // '\032'
               byte animIndex = dialogData[missCount++];
               byte animId = dialogData[missCount++];
               staticActors[animIndex & 0xff].setAnim(animId & 0xff);
               break;

           case 27: // '\033'
               byte animExIndex = dialogData[missCount++];
               byte animExId = dialogData[missCount++];
               byte animBaseSlot = dialogData[missCount++];
               staticActors[animExIndex & 0xff].setAnim((animExId & 0xff) + animBases[animBaseSlot & 0xff]);
               break;

           case 46: // '.'
               byte baseSlot = dialogData[missCount++];
               byte baseValue = dialogData[missCount++];
               animBases[baseSlot & 0xff] = baseValue & 0xff;
               break;

           case 25: // '\031'
               byte moduleIndex = dialogData[missCount++];
               int moduleA;
               // The byte 255 stands for -1. If both values are 255, only moduleFlag is cleared
               // and the old module values stay.
               if((moduleA = dialogData[missCount++] & 0xff) == 255)
                   moduleA = -1;
               int moduleB;
               if((moduleB = dialogData[missCount++] & 0xff) == 255)
                   moduleB = -1;
               if(moduleA >= 0 || moduleB >= 0)
               {
                   staticActors[moduleIndex & 0xff].moduleA = moduleA;
                   staticActors[moduleIndex & 0xff].moduleB = moduleB;
                   staticActors[moduleIndex & 0xff].moduleFlag = -1;
               } else
               {
                   staticActors[moduleIndex & 0xff].moduleFlag = 0;
               }
               break;

           case 31: // '\037'
               byte targetIndex = dialogData[missCount++];
               // Target coordinates are signed, unlike the unsigned ones of opcode 30.
               int targetX = readShortAt(dialogData, missCount);
               missCount += 2;
               int targetY = readShortAt(dialogData, missCount);
               missCount += 2;
               // The target array is created once per actor and then reused.
               if(staticActors[targetIndex & 0xff].target == null)
                   staticActors[targetIndex & 0xff].target = new int[2];
               staticActors[targetIndex & 0xff].target[0] = targetX << 8;
               staticActors[targetIndex & 0xff].target[1] = targetY << 8;
               break;

           case 30: // '\036'
               byte posIndex = dialogData[missCount++];
               int setX = readUnsignedShortAt(dialogData, missCount);
               missCount += 2;
               int setY = readUnsignedShortAt(dialogData, missCount);
               missCount += 2;
               staticActors[posIndex & 0xff].posX = setX << 8;
               staticActors[posIndex & 0xff].posY = setY << 8;
               break;

           case 33: // '!'
               byte paletteIndex = dialogData[missCount++];
               byte paletteId = dialogData[missCount++];
               staticActors[paletteIndex & 0xff].palette = paletteId & 0xff;
               break;

           case 11: // '\013'
               int destX = readUnsignedShortAt(dialogData, missCount);
               missCount += 2;
               int destY = readUnsignedShortAt(dialogData, missCount);
               missCount += 2;
               int moveFrames = dialogData[missCount++] & 0xff;
               moveTargetX = destX << 8;
               moveTargetY = destY << 8;
               // A frame count of zero jumps the camera at once; otherwise the easing at the top
               // of stepTask spreads the move over that many calls.
               if(moveFrames == 0)
               {
                   camX = moveTargetX;
                   camY = moveTargetY;
               }
               beatTimer = moveFrames;
               break;

           case 42: // '*'
               int waitFrames = dialogData[missCount++] & 0xff;
               shakeAmount = waitFrames;
               break;

           case 41: // ')'
               int waitIndex = dialogData[missCount++] & 0xff;
               if(!staticActors[waitIndex].isDone())
               {
                   // Rewinding to opStart and undoing the comboStreak increment makes this opcode
                   // retry on the next call without being counted twice. comboStreak counts
                   // executed opcodes only.
                   missCount = opStart;
                   comboStreak--;
                   return;
               }
               break;

           case 43: // '+'
               // Both operand bytes are always consumed, so an event type with no branch below
               // still keeps the stream aligned.
               int rawType = dialogData[missCount++] & 0xff;
               int rawParam = dialogData[missCount++] & 0xff;
               eventParam = rawParam & 0xff;
               eventType = rawType & 0xff;
               if(eventType == 20)
               {
                   unlockAndStart();
                   break;
               }
               if(eventType == 0)
               {
                   switch(eventParam)
                   {
                   default:
                       break;

                   case 0: // '\0'
                       GameStats.mask = 0;
                       break;

                   case 1: // '\001'
                       GameStats.mask = 0x47fff;
                       break;

                   case 2: // '\002'
                       Sprite2.stats.flags &= ~0x800000;
                       break;

                   case 3: // '\003'
                       Sprite2.stats.flags |= 0x800000;
                       break;

                   case 4: // '\004'
                       GameStats.mask = 0;
                       Sprite2.stats.flags &= ~0x800000;
                       break;

                   case 5: // '\005'
                       Sprite2.stats.lockAll();
                       break;

                   case 6: // '\006'
                       Sprite2.stats.unlockAll();
                       break;
                   }
                   break;
               }
               if(eventType == 4)
               {
                   switch(eventParam)
                   {
                   case 0: // '\0'
                       fadeMode = 0;
                       fadeLevel2 = 0;
                       fadeStart = 0;
                       break;

                   case 1: // '\001'
                       // fadeStart is set only by params 0, 1 and 4; the other params keep its
                       // previous value.
                       fadeLevel2 = 70;
                       fadeMode = 1;
                       fadeStart = 70;
                       break;

                   case 2: // '\002'
                       fadeLevel2 = 70;
                       fadeMode = 2;
                       break;

                   case 3: // '\003'
                       fadeLevel2 = 70;
                       fadeMode = 3;
                       break;
                   case 6: // '\006'
                       fadeLevel2 = 25;
                       fadeMode = 3;
                       break;

                   case 4: // '\004'
                       fadeLevel2 = 25;
                       fadeMode = 4;
                       fadeStart = 25;
                       break;

                   case 5: // '\005'
                       fadeLevel2 = 25;
                       fadeMode = 5;
                       break;
                   }
                   break;
               }
               if(eventType == 3)
               {
                   GameCanvas.hideSprite(eventParam);
                   break;
               }
               if(eventType == 6)
               {
                   Sprite2 found = findObjectByKey(eventParam);
                   if(found != null)
                       found.activate();
                   break;
               }
               if(eventType == 11)
               {
                   reloadTiles(eventParam);
                   break;
               }
               if(eventType == 2)
               {
                   frameIndex = eventParam;
                   break;
               }
               if(eventType == 21 || eventType == 22 || eventType == 23 || eventType == 24 || eventType == 25)
               {
                   pendingState = 0;
                   eventArg = eventParam;
                   eventOpcode = eventType;
                   cursorTick = 0;
                   break;
               }
               if(eventType == 26)
               {
                   pendingState = 1;
                   break;
               }
               if(eventType == 15)
               {
                   startFlash(eventParam);
                   break;
               }
               if(eventType == 16)
               {
                   dirtyFlags = 0;
                   break;
               }
               if(eventType == 17)
               {
                   dirtyFlags = 0xf000f;
                   break;
               }
               if(eventType == 18)
               {
                   if(eventParam == 0)
                   {
                       Sprite2.stats.counters[11] = 1;
                   } else
                   if(eventParam == 1)
                       Sprite2.stats.counters[11] = 0;
                   break;
               }
               if(eventType == 30)
               {
                   goToScreen(9);
                   // Params under 10 get 10 added, so 3 and 13 both give dialogPos 13.
                   if(eventParam < 10)
                   {
                       dialogPos = 10 + eventParam;
                   } else
                   {
                       dialogPos = eventParam;
                   }
                   break;
               }
               if(eventType == 31)
               {
                   pendingState = 2;
                   eventArg = eventParam;
                   GameStats.mask = 16416;
                   selectedIndex = 0;
                   activeOption = -1;
                   break;
               }
               if(eventType == 32)
               {
                   Sprite2.setFlag(eventParam);
                   break;
               }
               if(eventType == 19)
               {
                   // gameOver2 makes stopTask call setPosition(1019, -1) when the task ends, after
                   // the immediate call here.
                   gameOver2 = true;
                   setPosition(1036, -1);
                   break;
               }
               if(eventType == 35)
               {
                   playTrack(eventParam);
                   break;
               }
               if(eventType == 36)
               {
                   Sprite2.stats.counters[45]++;
                   break;
               }
               if(eventType == 40)
               {
                   resetBoss();
                   break;
               }
               if(eventType == 41)
                   extraFlags = 1;
               break;

           // Only the opcode byte is consumed, so any operands of an unknown opcode are read as
           // opcodes.
           default:
               // unknown opcode: skipped
               break;
           }
       } while(missCount != hitCount);
   }
}
