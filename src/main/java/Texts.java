/**
 * Fixed table of 58 display strings addressed by the TEXT_n constants, built once into the static
 * texts array by loadTexts and read by getText. formatText looks a string up and fills its "%U"
 * placeholders left to right through replaceFirst. texts starts null, so loadTexts or
 * loadTextCount has to run before getText or formatText, which would otherwise throw
 * NullPointerException.
 */
public class Texts
{

    /**
     * Each constant equals its index into texts, so TEXT_n selects entry n; the constants run from
     * 0 to 57, matching the table size of 58.
     */
    public static final int TEXT_0 = 0;
    public static final int TEXT_1 = 1;
    public static final int TEXT_2 = 2;
    public static final int TEXT_3 = 3;
    public static final int TEXT_4 = 4;
    public static final int TEXT_5 = 5;
    public static final int TEXT_6 = 6;
    public static final int TEXT_7 = 7;
    public static final int TEXT_8 = 8;
    public static final int TEXT_9 = 9;
    public static final int TEXT_10 = 10;
    public static final int TEXT_11 = 11;
    public static final int TEXT_12 = 12;
    public static final int TEXT_13 = 13;
    public static final int TEXT_14 = 14;
    public static final int TEXT_15 = 15;
    public static final int TEXT_16 = 16;
    public static final int TEXT_17 = 17;
    public static final int TEXT_18 = 18;
    public static final int TEXT_19 = 19;
    public static final int TEXT_20 = 20;
    public static final int TEXT_21 = 21;
    public static final int TEXT_22 = 22;
    public static final int TEXT_23 = 23;
    public static final int TEXT_24 = 24;
    public static final int TEXT_25 = 25;
    public static final int TEXT_26 = 26;
    public static final int TEXT_27 = 27;
    public static final int TEXT_28 = 28;
    public static final int TEXT_29 = 29;
    public static final int TEXT_30 = 30;
    public static final int TEXT_31 = 31;
    public static final int TEXT_32 = 32;
    public static final int TEXT_33 = 33;
    public static final int TEXT_34 = 34;
    public static final int TEXT_35 = 35;
    public static final int TEXT_36 = 36;
    public static final int TEXT_37 = 37;
    public static final int TEXT_38 = 38;
    public static final int TEXT_39 = 39;
    public static final int TEXT_40 = 40;
    public static final int TEXT_41 = 41;
    public static final int TEXT_42 = 42;
    public static final int TEXT_43 = 43;
    public static final int TEXT_44 = 44;
    public static final int TEXT_45 = 45;
    public static final int TEXT_46 = 46;
    public static final int TEXT_47 = 47;
    public static final int TEXT_48 = 48;
    public static final int TEXT_49 = 49;
    public static final int TEXT_50 = 50;
    public static final int TEXT_51 = 51;
    public static final int TEXT_52 = 52;
    public static final int TEXT_53 = 53;
    public static final int TEXT_54 = 54;
    public static final int TEXT_55 = 55;
    public static final int TEXT_56 = 56;
    public static final int TEXT_57 = 57;

    /**
     * Created when the class initializes; each later construction replaces it, since the
     * constructor assigns itself here.
     */
    public static Texts instance= new Texts();
    /**
     * Null until the first loadTexts call; afterwards it holds the 58 entries.
     */
    public static String texts[] ;

    public Texts()
    {
        instance = this;
    }

    /**
     * Clearing texts first forces loadTexts to rebuild the table, so this returns 58 each time.
     */
    public static int loadTextCount(String s)
        throws Exception
    {
        texts = null;
        texts = loadTexts(s);
        return texts.length;
    }

    /**
     * Builds the table only while texts is null; later calls return the existing array without
     * rebuilding it.
     */
    public static String[] loadTexts(String s)
        throws Exception
    {
        if (texts == null)
        {
            // The size has to stay one more than the largest TEXT_n constant, since storing past
            // index 57 throws ArrayIndexOutOfBoundsException.
            texts = new String[58];
            texts[TEXT_0] = "\u4f60\u597d,\u5e74\u8f7b\u7684\u6218\u58eb\uff01\u4f60\u8981\u4e00\u76f4\u5411\u4e1c\u8d70\u624d\u80fd\u8fbe\u5230"
            			+ "\u68a6\u5e7b\u5c9b,\u8def\u8fb9\u7684\u5c0f\u8239\u5e2e\u4f60\u6e21\u8fc7"
            			+ "\u68ee\u6797\u4e2d\u7684\u6cb3,\u8981\u8bb0\u7740\u6536\u96c6\u8def\u8fb9"
            			+ "\u7684\u6b66\u5668\u548c\u9053\u5177,\u795d\u4f60\u597d\u8fd0!";
            texts[TEXT_1] = "\u4f60\u597d,\u5e74\u8f7b\u7684\u6218\u58eb\uff01\u6211\u4e3a\u4f60\u51c6\u5907\u4e86\u4e00\u4e2a\u5c0f"
						+ "\u8239\uff0c\u8bf7\u7ee7\u7eed\u524d\u884c!";

            texts[TEXT_2] =	"\u795d\u8d3a\u4f60,\u6b22\u8fce\u6765\u5230\u8fd9\u91cc,\u4f46\u8bf7\u6ce8\u610f,"
						+ "\u8fd9\u4e2a\u5c0f\u5c9b\u5145\u6ee1\u4e86\u5371\u9669...";

            texts[TEXT_3] = "\u662f\u65f6\u5019\u4e86~,\u6076\u9b54\u5df2\u7ecf\u9192\u6765,"
						+ "\u4f60\u5fc5\u987b\u4e58\u5750\u8fd9\u4e2a\u5c0f\u8239\u5230\u8fbe\u68a6"
						+ "\u5e7b\u5c9b!";

            texts[TEXT_4] = "\u554a?!\u6211\u6ca1\u6709\u770b\u5230\u5979\u5df2\u7ecf\u6765\u4e86!"
						+ " \u5e26\u4e0a\u6211\u7684\u9b54\u6756,\u53ef\u4ee5\u5e2e\u4eba"
						+ "\u51fb\u8d25\u6076\u9b54";
            texts[TEXT_5] = "\u4f60\u8fd9\u4e2a\u5c0f\u4e1c\u897f\u7adf\u7136\u6562\u6311\u6218\u6211,\u7b49\u7740\u6bc1\u706d\u5427!";
            texts[TEXT_6] = "...\u6cb3\u5f88\u5bbd,\u8fd9\u4e2a\u9774\u5b50\u53ef\u4ee5\u8ba9\u4f60\u5728\u7a7a\u4e2d"
            		+ "\u8df3\u8d77.";
            
            texts[TEXT_7] = "!!!\u4f60\u5728\u505a\u4ec0\u4e48?\u4f60\u4e0d\u5e94\u8be5\u5728\u8fd9\u91cc,"
            		+ "\u9664\u4e86\u8fd9\u513f\u6ca1\u6709\u5176\u5b83\u51fa\u8def...";
            texts[TEXT_8] = "\u68a6\u5e7b\u5c9b-\u4e00\u4e2a\u7e41\u8363\u7f8e\u4e3d\u7684\u592a\u5e73\u6d0b\u4e2d\u7684"
            		+ "\u5c0f\u5c9b\uff0c\u5145\u8db3\u7684\u5149\u7167\uff0c\u4e30\u5bcc\u7684\u6d77\u6c34"
            		+ "\u6709\u673a\u7269\uff0c\u56db\u5b63\u5982\u6625\u7684\u5929\u7136\u73af\u5883\uff0c"
            		+ "\u8301\u957f\u7684\u82b1\u8349\u6811\u6728\uff0c\u5c9b\u5c7f\u4e0a\u7684\u6240\u6709"
            		+ "\u751f\u7269\u8fc7\u7740\u65e0\u5fe7\u65e0\u8651\u81ea\u5df2\u81ea\u8db3\u7684"
            		+ "\u4ed9\u5883\u4e00\u6837\u7684\u751f\u6d3b\uff0c\u52a8\u7269\u4e0e\u690d\u7269"
            		+ "\u76f8\u4e92\u4f9d\u8d56\uff0c\u5171\u540c\u751f\u5b58\u3002\u3002\u3002\u76f4"
            		+ "\u5230\u4eba\u7c7b\u6d89\u8db3\u540e\uff0c\u68a6\u5e7b\u5c9b\u4e5f\u53d8\u6210"
            		+ "\u4e86\u5730\u72f1\u5c9b\uff0c\u6574\u4e2a\u5c9b\u5c7f\u88ab\u4e00\u4e2a\u90aa"
            		+ "\u6076\u7684\u574f\u4eba\u6240\u7edf\u6cbb\uff0c\u690d\u7269\u88ab\u4eba\u7c7b"
            		+ "\u6240\u6bc1\u574f\uff0c\u52a8\u7269\u6210\u4e3a\u7f8e\u5473\u4f73\u6dc6\uff0c"
            		+ "\u68a6\u5e7b\u5c9b\u9762\u4e34\u88ab\u6bc1\u706d\u7684\u5883\u5730\u3002"
            		+ "\u3002\u3002Mage\u4e00\u4e2a\u6765\u81ea\u672a\u6765\u7684\u8d85\u4eba\u7c7b\uff0c"
            		+ "\u4e3a\u4e86\u4fdd\u5b58\u8fd9\u4e2a\u552f\u4e00\u4e0d\u53d7\u73b0\u4eba\u7c7b"
            		+ "\u672a\u7834\u574f\u7684\u68a6\u5e7b\u5c9b\uff0c\u5f00\u59cb\u4e86\u4e0e\u8fd9"
            		+ "\u4e2a\u90aa\u6076\u7edf\u6cbb\u8005\u7684\u6597\u4e89\u3002\u3002\u3002";

            texts[TEXT_9] = "\u6740\u6b7b\u6076\u9b54\u4ee5\u540e,\u68a6\u5e7b\u5c9b\u6062\u590d\u4e86\u5e73"
            		+ "\u9759,\u8fd9\u91cc\u7684\u4eba\u4eec\u53c8\u8fc7\u4e0a\u4e86\u5e78\u798f"
            		+ "\u7684\u751f\u6d3b...";
            texts[TEXT_10] = "\u68a6\u5e7b\u5c9b";
            texts[TEXT_11] = "\u80a9\u8d1f\u4f7f\u547d";
            texts[TEXT_12] = "\u523a\u7834\u90aa\u6076";
            texts[TEXT_13] = "\u98a0\u5cf0\u7edd\u6218";
            texts[TEXT_14] = "\u83dc\u5355";
            texts[TEXT_15] = "\u65b0\u6e38\u620f";
            texts[TEXT_16] = "\u8bfb\u53d6\u6e38\u620f";
            texts[TEXT_17] = "\u9ad8\u5206\u6392\u540d";
            texts[TEXT_18] = "\u5206\u6570\u4e0a\u4f20";
            texts[TEXT_19] = "\u8bbe\u7f6e";
            texts[TEXT_20] = "\u5e2e\u52a9";
            texts[TEXT_21] = "\u5173\u4e8e";
            texts[TEXT_22] = "\u9000\u51fa";
            texts[TEXT_23] = "\u786e\u5b9a";
            texts[TEXT_24] = "\u53d6\u6d88";
            texts[TEXT_25] = "\u9009\u62e9";
            texts[TEXT_26] = "\u4f60\u5728\u68a6\u5e7b\u5c9b\u5386\u4e2d\u8fc7\u7a0b\u4e2d\uff0c\u8981\u4e0d\u65ad\u6536\u96c6\u6c34\u679c\uff0c\u6b66\u5668\u548c\u76d4\u7532.";
            texts[TEXT_27] = "\u7248\u672c\uff1aV1.0 \u7248\u6743\u6240\u6709\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4  \u5ba2\u670d\u7535\u8bdd\uff1a000-00000000. \u5ba2\u670demail:services@studio.example";
            texts[TEXT_28] = "\u97f3\u4e50";
            texts[TEXT_29] = "\u58f0\u97f3";
            texts[TEXT_30] = "\u632f\u52a8";
            texts[TEXT_31] = "\u5f00";
            texts[TEXT_32] = "\u5173 ";
            texts[TEXT_33] ="ACROSPACE";
            texts[TEXT_34] = "NEW";
            texts[TEXT_35] = "\u65b0\u9ad8\u5206!";
            // This entry holds two %U placeholders, which formatText fills in order; TEXT_54 holds
            // one.
            texts[TEXT_36] = "\u6392\u540d:%U \u5a04\u6570 %U";
            texts[TEXT_37] = "\u540d\u5b57\u4e3a\u7a7a.";
            texts[TEXT_38] = "Score upload";
            texts[TEXT_39] = "Do you want to upload your score?";
            texts[TEXT_40] = "Upload failed.Would you like to try again?";
            texts[TEXT_41] = "Uploading your score, please wait...";
            texts[TEXT_42] = "Retrieving online scores please wait...";
            texts[TEXT_43] = "Failed to retrieve online scores.";
            texts[TEXT_44] = "Local";
            texts[TEXT_45] = "Online";
            texts[TEXT_46] = "\u662f";
            texts[TEXT_47] = "\u5426";
            texts[TEXT_48] = "\u8fd4\u56de";
            texts[TEXT_49] = "\u6e38\u620f\u7ed3\u675f";
            // MovingPlatform shows this entry when the player touches the second platform.
            texts[TEXT_50] = "\u80dc\u5229\u8fc7\u5173!";
            texts[TEXT_51] = "\u6e38\u620f\u88c5\u8f7d\u4e2d...";
            texts[TEXT_52] = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            texts[TEXT_53] = "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a \u53f3\u8f6f\u952e\uff1a\u8fd4\u56de "
            		+ "4\uff1a\u5de6 6\uff1a\u53f3 2\uff1a\u5411\u4e0a\u722c 5\uff0c#\uff1a\u8df3 "
            		+ "1\uff0c3\uff1a\u5de6\u4e0a\u548c\u53f3\u4e0a\u8df3 0:\u653b\u51fb \u5bfc\u822a"
            		+ "\u952e\u5bf9\u5e94\u6570\u5b57\u952e";
            texts[TEXT_54] = "\u5173 %U";
            texts[TEXT_55] = "\u6e05\u9664";
            texts[TEXT_56] = "Directional keys: MovementLeft Softkey: jump Select Key: throw axe";
            texts[TEXT_57] = "\u6682\u505c(*)";
           }
        // Returns the shared array itself, so any change a caller makes to it is seen by every
        // later getText.
        return texts;
    }

    /**
     * Indices from texts.length upward return "No text: " plus the index instead of throwing;
     * negative indices still throw ArrayIndexOutOfBoundsException.
     */
    public static String getText(int i)
    {
        if (i < texts.length)
            return texts[i];
        else
            return ("No text: " + i);
    }

    /**
     * Each %U is replaced by the next argument; e.g. "A %U B %U" with {"1","2"} becomes "A 1 B %U"
     * and then "A 1 B 2". Extra arguments are ignored once no %U remains, and too few leave the
     * rest of the %U in place. A null args array throws NullPointerException at the length check.
     */
    public static String formatText(int i, String args[])
    {
        
        String text = getText(i);
        String txt = new String(text);
        // The single-argument branch gives the same result as one pass of the loop below.
        if (args.length == 1)
            txt = replaceFirst(txt, "%U",args[0]);
        else
        {
            // args[k] lands in the k-th placeholder only because the earlier ones are already
            // gone; each search starts at the beginning, so an argument that itself contains %U
            // would be replaced by the next argument.
            for (int k = 0; k < args.length; k++)
            {
                txt = replaceFirst(txt, "%U",args[k]);
            }
        }
        return txt;
    }
    
    /**
     * Matches target literally through indexOf, with no pattern syntax. Only the first occurrence
     * is replaced, and text comes back unchanged when target is absent.
     */
    public static String replaceFirst(String text,String  target,String  replacement)
    {
        // For example, replacing "%U" in "Rank %U" with "3" finds it at 5 and joins "Rank ", "3"
        // and the empty remainder into "Rank 3".
        String result = "";
        int i = 0;
        i = text.indexOf(target);
        if (i != -1) {
            result = text.substring(0, i) + replacement + text.substring(i + target.length());
        } else
            result = text;
        return result;
    }
    
    
    
}
