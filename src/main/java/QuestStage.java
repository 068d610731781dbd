/** Story quest data for one stage of the main quest line. */
public final class QuestStage {
    
    /**
     * Set to the constructor argument in each case branch. An argument with no matching case,
     * meaning anything outside 1 to 13, leaves it at 0 and leaves every array and string field
     * below null.
     */
    byte stage;
    /**
     * The constructor never assigns this, so every stage starts as not completed.
     */
    boolean completed;
    byte step;
    /**
     * Every branch sets this to a stage-specific value, ranging from 2 (stages 5 and 6) to 9
     * (stage 3).
     */
    byte completedStep;
    /**
     * Each branch that allocates requiredCounts and currentCounts gives them one slot, and
     * currentCounts[0] starts at 0. rewardItemIds holds 1-based indexes into GameCanvas.itemNames,
     * so id 25 reads itemNames[24]. Byte storage caps counts and ids at 127.
     */
    byte requiredCounts[], targets[], currentCounts[], rewardItemIds[];
    /**
     * Stage 1 never assigns rewardExp, so it keeps the default 0 there.
     */
    int rewardMoney, rewardExp;
    String title, hint;
    String targetNames[];
    /**
     * Dialogue slots run from index 0 to 10. Each branch fills only some of them and leaves the
     * rest null, and which index holds the reward text differs from stage to stage.
     */
    String messages[];
    /**
     * This array is one slot shorter than messages (10 against 11), so messages[10] never has a
     * flag. Indexing messagePending with 10 throws ArrayIndexOutOfBoundsException.
     */
    boolean messagePending[];
    
    /**
     * The switch has no default, so an unmatched argument produces an object whose arrays and
     * strings are all null. The reward texts are built here by indexing GameCanvas.itemNames with
     * id minus 1. That array must already hold at least as many entries as the largest reward id
     * of the stage, or construction throws.
     */
    public QuestStage (int questStage) {
        switch (questStage) {
        
        // This stage carries no requirement. targets and targetNames stay null,
        // requiredCounts holds a single 0, and no messagePending flag is preset. Stages 11 and 2
        // follow the same pattern.
        case 13:
            messages = new String[11];
            // The flag array is sized from messages.length, so resizing messages also resizes the
            // flags and keeps the one-slot gap.
            messagePending = new boolean [messages.length - 1];      

            stage = 13;
            completedStep = 3;
            rewardMoney = 30000;
            rewardExp = 40000;
            
            title = "明媚的春光";
            
            // These reward ids are the same three as in stage 12.
            rewardItemIds = new byte[3];
            rewardItemIds[0] = 25;
            rewardItemIds[1] = 10;
            rewardItemIds[2] = 31;
            
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            messages[4] = "让我们去“黑暗祭坛”吧。我会在那里指引你战斗的";
            // The hint and messages[10] hold identical literals. They are separate strings, so
            // editing one leaves the other unchanged.
            hint = "我们已经把敌人打败了，好好享受我们的快乐时光吧。如果愿意，您可以通过杀敌使自己变得更加强大。感谢您赏玩我们的游戏！";
            // The texts at messages[8] and messages[7] repeat verbatim in stages 12 and 11. Each
            // stage has its own copy, so an edit must be made in all three branches.
            messages[8] = "我身后就是进入黄帝后裔首领的地方，必须一口气把黑暗祭坛的四个角落和我身后一个，一共五个机关破解，这里才能被打通。";
            messages[7] = "把黑暗祭坛的四个角落和中心点一个机关都破解了，剩下的就交给技能师去做吧。";
            // The reward text is concatenated once, here, from rewardMoney, rewardExp and three
            // item names. That is why those fields are set earlier in the branch. Moving their
            // assignments below this line would embed 0 and throw on the still-null rewardItemIds.
            // For ids 25, 10 and 31 it reads itemNames[24], [9] and [30].
            messages[6] = "我的王，我们大功告成了。虽然艰辛，我们还是成功了。这次剿灭黄帝后裔部落，九黎村又可以顺利发展了。让我们先回去和你的子民一起享受胜利的喜悦吧。感谢您-亲爱的玩家-伟大的蚩尤能一如既往的支持我们的游戏。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[2] - 1];
            messages[10] = "我们已经把敌人打败了，好好享受我们的快乐时光吧。如果愿意，您可以通过杀敌使自己变得更加强大。感谢您赏玩我们的游戏！";
            
            break;
            
         case 12:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            // targetNames gets one slot to match targets, so targetNames[0] names the single
            // target counted by requiredCounts[0].
            targetNames = new String[1];        

            stage = 12;
            completedStep = 3;
            rewardMoney = 25000;
            rewardExp = 20000;
            
            title = "最后的决斗";
            
            rewardItemIds = new byte[3];
            rewardItemIds[0] = 25;
            rewardItemIds[1] = 10;
            rewardItemIds[2] = 31;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            // Every stage that allocates targets sets its only entry to 1.
            targets[0] = 1;
            // The value 3 matches the three dragons the hint asks the player to defeat.
            requiredCounts[0] = 3;
            targetNames[0] = "化身恶龙";
            
            // Only this stage sets step. Every other stage leaves it at 0.
            step = 1;
            
            messages[4] = "让我们去“黑暗祭坛”吧。我会在那里指引你战斗的。“黑暗祭坛”在“灵洞”的南边";
            hint = "去“黄龙潭”击败黄帝后裔首领的化身--三条化身恶龙。";
            messages[8] = "我身后就是进入黄帝后裔首领的地方，必须一口气把黑暗祭坛的四个角落和我身后一个，一共五个机关破解，这里才能被打通。";
            messages[7] = "把黑暗祭坛的四个角落和中心点一个机关都破解了，剩下的就交给技能师去做吧。";
            // Unlike stage 13, no spaces separate the two figures, so the text reads
            // 金钱25000经验20000. The reward sits at index 6, as in stages 11 and 13.
            messages[6] = "恭喜我的王，我们大功告成了。虽然艰辛，我们还是成功了。这次剿灭黄帝后裔部落，九黎村又可以顺利发展了。让我们先回去和你的子民一起享受胜利的喜悦吧。感谢您-亲爱的玩家-伟大的蚩尤--能一如既往的支持我们的游戏。\n获得:\n金钱" + Integer.toString(rewardMoney) + "经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[2] - 1];
            // messages[10] repeats the hint's instruction in shorter form rather than pointing to
            // another character.
            messages[10] = "到“黄龙潭”击败黄帝后裔首领的化身--三条化身恶龙。";
            
            break;
            
        case 11:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        

            stage = 11;
            completedStep = 3;
            rewardMoney = 20000;
            rewardExp = 16000;
            
            title = "突破黑暗祭坛";
            
            rewardItemIds = new byte[3];
            // Here the second reward id is 9 and the third is 30, so messages[6] reads
            // itemNames[24], [8] and [29].
            rewardItemIds[0] = 25;
            rewardItemIds[1] = 9;
            rewardItemIds[2] = 30;
            
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            // Each stage presets at most one messagePending flag to true. Here it shares index 4 with
            // the opening line.
            messagePending[4] = true;
            messages[4] = "让我们去“黑暗祭坛”吧。我会在那里指引你战斗的。“黑暗祭坛”在“灵洞”的南边。";
            hint = "去“黑暗祭坛”和技能师汇合。“黑暗祭坛”在“灵洞”的南边。";
            messages[8] = "我身后就是进入黄帝后裔首领的地方，必须一口气把黑暗祭坛的四个角落和我身后一个，一共五个机关破解，这里才能被打通。";
            messages[7] = "把黑暗祭坛的四个角落和中心点一个机关都破解了，剩下的就交给技能师去做吧。";
            // This reward text also sits at index 6 and lists all three item names, so the
            // concatenation must keep pace with the length of rewardItemIds.
            messages[6] = "是的，我勇猛的王。机关已经被我们破坏。等待我们的将是最后的决斗。做好准备吧。我们即将进入“黄龙潭”。记住：“黄龙潭”是极度邪恶之地，那里只有入口没有出口，最好携带好回城宝石，要不然只能被打回“九黎村”。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[2] - 1];
            messages[10] = "到“九黎村”找技能师谈话";
            
            break;
            
        
        case 10:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 10;
            // completedStep is 8 here, the only stage with that value.
            completedStep = 8;
            rewardMoney = 15000;
            rewardExp = 10000;
            
            title = "扑灭毁灭之火";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 25;
            rewardItemIds[1] = 9;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // requiredCounts[0] holds the same number the dialogue asks for, which is 20 here.
            // Change the value and the text together.
            requiredCounts[0] = 20;
            targetNames[0] = "扑灭毁灭之火";
            
            messagePending[4] = true;
            messages[4] = "总决战的前奏。让我们准备和黄帝一族算算总账吧。为了降低他们先头部队的士气。到“灵泉岛”击败他们的先头部队。扑灭20组毁灭之火。把他们带给我。然后我们就可以发动总攻了。";
            hint = "到“灵泉岛”或者是“灵洞”击败他们的先头部队，扑灭20组毁灭之火然后交给技能师。";
            // The reward sits at index 9 and names two items, because rewardItemIds has two
            // entries. Adding a third id means extending this concatenation, or the new item never
            // appears in the text.
            messages[9] = "让我们发动总攻吧。由“灵泉岛”进入“灵洞”，“灵洞”的东边就是“黑暗祭坛”，到了“黑暗祭坛”我会在那里指引你战斗的。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "到“九黎村”找技能师谈话";
            
            break;

        case 9:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 9;
            completedStep = 6;
            rewardMoney = 12000;
            rewardExp = 6000;
            
            title = "村庄的邪恶笼罩";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 25;
            rewardItemIds[1] = 9;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 6 matches the six ice blocks that messages[4] asks for.
            requiredCounts[0] = 6;
            targetNames[0] = "神圣冰块";
            
            // The preset flag shares index 7 with the opening line that sends the player to the
            // skill master.
            messagePending[7] = true;
            messages[7] = "我们的村庄一直处在怨灵，火性石头人的笼罩之下，现在需要带冰的元素来化解。兵书有云：攘外必先安内。你去找技能师傅商量一下该怎么解决吧。";
            hint = "找技能师商量如何带来冰元素";
            messages[4] = "“荒寂沙漠”的冰元素怪物，能掉落神圣冰块，是化解我们村庄的最好物品。“荒寂沙漠”由“郁林山”往东。你去收集6块神圣冰块。然后把它们交给我，剩下的事情就由我来处理吧。";
            messages[9] = "有些这些你去收集的神圣冰块，剩下的事情就简单了。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "到“九黎村”找存储灵石谈话";
            
            break;
            
        case 8:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 8;
            completedStep = 3;
            rewardMoney = 10000;
            rewardExp = 4500;
            
            title = "郁林山之旅";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 29;
            rewardItemIds[1] = 30;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 5 matches the five sets requested in messages[1] and in the hint.
            requiredCounts[0] = 5;
            targetNames[0] = "紫神水";
            
            messagePending[1] = true;
            messages[1] = "封印之门已经打开。我们需要从郁林山开始进攻。先去“郁林山”收集紫神水5组，交给存储灵石。";
            hint = "到“郁林山”收集5组紫神水。交给“九黎村”的存储灵石";
            // The reward sits at index 7, and the two figures run together with no spacing, as in
            // stage 12.
            messages[7] = "感谢你的贡献，紫神水可以使我一直保持魔力，为九黎村继续做贡献。\n获得:\n金钱" + Integer.toString(rewardMoney) + "经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "在“九黎村郊”找师傅谈话";
            
            break;
            
        case 7:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 7;
            completedStep = 3;
            rewardMoney = 7000;
            rewardExp = 3500;
            
            title = "解除封印";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 32;
            rewardItemIds[1] = 28;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 4 matches the four corner barriers that messages[1] says must be
            // destroyed.
            requiredCounts[0] = 4;
            targetNames[0] = "解除封印";
            
            messagePending[0] = true;
            messages[1] = "这就是”封印之地“，四个角落里面都有结界，要打开封印，必须一口气摧毁每个角落的结界。摧毁结界建筑之前，最安全的做法是先把守护结界的守护卫士击败。";
            messages[3] = "33";
            hint = "到”封印之地“和师傅回合。";
            messages[9] = "封印之地的结界已经被打开。让我和你回去。共商攻城大策。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "到”封印之地“和师傅回合。";
            
            break;
            
                   
        case 6:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        
        
            stage = 6;
            completedStep = 2;
            rewardMoney = 5000;
            rewardExp = 3000;
            
            title = "准备工作";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 31;
            rewardItemIds[1] = 30;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 10 matches the ten sets of green water named in messages[3].
            requiredCounts[0] = 10;
            targetNames[0] = "绿神水";
            
            messagePending[3] = true;
            messages[3] = "首先我们需要去“阴雨山”，从绿巨人身上去获得10组绿神水，然后到“九黎村郊”把10组绿神水交给你的师傅。他会告诉你下一步该怎么做的。";
            hint = "去“阴雨山”附近收集10个药剂材料，交给”九黎村郊“的师傅。";
            // The reward text sits at index 1 and also carries the directions to the next
            // location, so the reward lines follow the directions in the same message.
            messages[1] = "10组绿神水已经有了。走，我的王，我们去”封印之地“(阴雨山往东)，我先去”封印之地“的洞口等你，你到了先来找我。到了那里，我会告诉你如何解除封印。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "到“九黎村”找武器师谈话";
            
            break;
                   
                   
        case 5:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 5;
            completedStep = 2;
            rewardMoney = 3000;
            rewardExp = 2500;
            
            title = "上等冶炼材料";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 24;
            rewardItemIds[1] = 4;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 7 matches the seven sets of smelting material requested in messages[3].
            requiredCounts[0] = 7;
            targetNames[0] = "冶炼材料";
            
            messagePending[5] = true;
            messages[5] = "进入黄帝老巢需要解开封印。去听听城里东北角的武器师如何解开封印吧。据说有点麻烦。";
            messages[3] = "想要进入敌人老巢可不是一件简单的事情。让我先检验一下你的能力吧。“乱世岗”中的石头人，他们会掉落上等的冶炼材料。需要7组。刚好我这里武器材料也不是很足。你能帮我完成吗？";
            hint = "先去找“九黎村”的武器师，然后”去“乱世岗”收集7组冶炼材料";
            // The reward text sits at index 0 in this stage.
            messages[0] = "看来我的王还是具备了一定的实力，那么我们开始计划吧。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "到“九黎村”找合成美女谈话";
            
            break;
            
        case 4: 
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 4;
            completedStep = 5;
            rewardMoney = 2000;
            rewardExp = 800;
            
            title = "合成姑娘的委托";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 3;
            rewardItemIds[1] = 22;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 4 matches the four groups of gem fragments requested in messages[5].
            requiredCounts[0] = 4;
            targetNames[0] = "宝石碎片";
            
            messagePending[2] = true;
            messages[2] = "我们村唯一的漂亮姑娘，就是很擅长合成的那位，经常和我提起你，还说有事情需要委托你。我想你还是过去看看";
            messages[5] = "五十年前，先辈们和黄帝决斗正酣的时候，我们后方的运输部队在“废墟”遭到敌军的突袭，运输物资里面有重要的宝石碎片，散落在“废墟”，击败“废墟”中的敌人可以获得，一共需要四组。你能去把它们重新收集起来吗？";
            hint = "到“废墟”（鸦雾镇往东）收集散落的宝石碎片，碎片由“废墟”的敌人中掉落。";
            // After the item names, a fixed affection line is appended. It is a literal, not
            // derived from any field.
            messages[9] = "有了这些宝石碎片。我们的武器就会提升很大的能力。对我们将来的战斗会很有帮助的。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1] + "\n" + "好感度 增加至10";
            messages[10] = "到“九黎村”找药剂师谈话";
            
            break;
            
            
        case 3: 
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        

            stage = 3;
            completedStep = 9;
            rewardMoney = 1000;
            rewardExp = 500;
            
            title = "药剂师的麻烦";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 22;
            rewardItemIds[1] = 2;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 6 matches the six spirits named in the hint.
            requiredCounts[0] = 6;
            targetNames[0] = "怨灵";
            
            messagePending[6] = true;
            messages[6] = "前段时间药剂师傅来抱怨，在采集药材的时候经常受到怨灵的攻击。导致源材料不足。具体的情况你和他了解一下吧。";
            messages[2] = "我们的药材产地主要来自“鸦雾镇”，采集药材的时候经常受到怨灵的攻击。你能去那里伏击他们，杀杀他们的锐气吗？";
            hint = "去“鸦雾镇”伏击6个怨灵。“鸦雾镇”由“九黎村”的北边出口进入。";
            // The spacing between money and experience comes from a separate literal of three
            // spaces rather than being part of the number strings.
            messages[9] = "这下我再去采药就不用担心了。药剂也无后顾之忧了。\n获得:\n金钱" + Integer.toString(rewardMoney) + "   " + "经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "到“九黎村”找仓库管理员谈话";
            
            break;
            
        case 2: 
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        

            stage = 2;
            completedStep = 4;
            rewardMoney = 700;
            rewardExp = 300;
            
            title = "长者的信件";
            
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 26;
            rewardItemIds[1] = 27;

            // This stage allocates counts but no targets or targetNames. Code reading targets[0]
            // here would hit null, as in stages 11 and 13.
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            messagePending[1] = true;
            messages[1] = "在我看来，你已经可以出去闯闯了。东边是热闹的九黎村，可怜的我一个人在这郊区，和我女儿都快失去了联系。你能帮我送封信给我女儿吗？她可是位年轻漂亮的姑娘。而且她很擅长合成。";
            // The 80 experience and 200 money in this message are literals, independent of
            // rewardMoney and rewardExp (700 and 300). Changing the fields does not change this
            // text.
            messages[5] = "嗯？这是什么？我父亲给我的信啊。真是感谢你。可有一段时间没有见到他了。最近忙着研究合成技术都把父亲忘了。久仰你大名已久。很高兴认识你。咱们村里很热闹的，你有没有到处看看呢？这是我的合成研究心得，我已经把它们整理成一本书了。希望你能帮我把它交给这个村里的仓库管理员保存。\n获得 80 经验 \n获得 200金钱 \n好感度 增加 至2";
            messages[6] = "啊哈，这个真是好东西。对我们族里的武器锻造很有帮助。 真是感谢你。\n获得:\n金钱" + Integer.toString(rewardMoney) + "    经验" + Integer.toString(rewardExp) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n" + GameCanvas.itemNames[rewardItemIds[1] - 1];
            messages[10] = "在“九黎村郊”找师傅谈话";
            // The hint is assigned after the messages here, which is harmless because no message
            // in this branch reads hint.
            hint = "帮长者带信给他的女儿合成师，她在九黎村的东南方向。长的最漂亮的那个。";
            
            break;
        
        case 1:
            messages = new String[11];
            messagePending = new boolean [messages.length - 1];        
            targetNames = new String[1];        
                
            stage = 1;
            completedStep = 4;
            // rewardExp is never assigned in this branch, and the reward text in messages[9]
            // leaves out experience entirely.
            rewardMoney = 500;
            
            targets = new byte[1];
            requiredCounts = new byte[1];
            currentCounts = new byte[1];
            
            targets[0] = 1;
            // The value 2 matches the two childhood playmates described in messages[1] and in the
            // hint.
            requiredCounts[0] = 2;
            targetNames[0] = "石头人";
            
            title = "试练";
            
            // The array has two slots, but only index 0 is assigned, so rewardItemIds[1] stays 0.
            // messages[9] reads only index 0, so itemNames[-1] is never accessed.
            rewardItemIds = new byte[2];
            rewardItemIds[0] = 28;
            
            messagePending[1] = true;
            // messages[0] holds an empty string, not null, while messages[6] is never assigned in
            // this stage and stays null.
            messages[0] = "";
            messages[2] = "哦，你好！很不好意思，我正在研究对付那帮怪物的最新魔法，马上就好了，你可以先去找合成师聊聊。西边还有很多战友呢。";
            messages[3] = "很高兴能为你服务，如果有宝石的话可以来找我，我可以为你度身订做更为强大的装备。对了，和仓库管理员聊了吗？";
            messages[4] = "不好意思，麻烦等一下，东西实在太多了，一时半会整理不完。如果你有事的话可以一会再来找我。先去和存储灵石聊聊吧";
            messages[5] = "虽然你看不见我，我还是存在的。精灵的力量会让你随心所欲。自由地飞翔吧，去找西边的财迷聊聊吧";
            messages[1] = "我的新王，黄帝孙子统领的嫡系部落不断挑衅，九黎浩劫似乎在所难免。但是我们拥有骁勇善战的你，只有你才能阻止这场灾难。村民们和我都拥戴你为王，为了让你顺利完成反攻大业，变得更加强大是必须的。为此需要接受一定的训练。训练是辛苦的。但同时也是充满乐趣的。东边是主城，进入主城门口有个灵石，在那里您可以保存游戏。游戏中按右键可以调出属性菜单进入装备，在装备界面，当指针指向防具栏的时候按下方向键可以到物品栏里选择所需装备。河的北边，你小时候经常玩耍的地方，那里有你两个儿时的玩伴，早些时候他们受到了怨灵的攻击，变成了石头人。性格也变得暴躁。现在去让他们安静下来吧。";
            messages[7] = "哈哈，又赢了。。。。。天天看见兽人们的那张鬼脸我已经不再想出门了，他们实在太难以让人忍受了，不是吗？西边有个神秘的洗点师，去拜见她一下吧。";
            messages[8] = "在与兽人部落交战的过程中你会不断的得到天赋属性点，合理的分配天赋属性可以使你变得更为强大从而对兽人部落进行更为致命的打击。如果你感觉自己天赋属性没有分配好的话可以随时来找我。";
            // The reward text ends with a newline after the single item name, where other stages
            // end on the last name.
            messages[9] = "看来我要求你去做那么简单的任务是错误的，你太强大了。\n获得:\n金钱" + Integer.toString(rewardMoney) + "\n" + GameCanvas.itemNames[rewardItemIds[0] - 1] + "\n";
            hint = "九黎村郊北边有两个你儿时的玩伴，他们因为被怨灵诅咒而变成石头人，脾气也变得暴躁，需要你让他们安静下来。";
            messages[10] = "在“九黎村郊”找师傅谈话";
            
            break;
        }    
    }    
}
