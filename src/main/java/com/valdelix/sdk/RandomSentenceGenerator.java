package com.valdelix.sdk;

import java.util.ArrayList;
import java.util.Random;

/**
 * Serves 100 sentences, each paired with a user id, in an order fixed by a shuffled permutation.
 * The pairing comes from three parallel arrays that share one index.
 */
public class RandomSentenceGenerator {

    /**
     * Rebuilds the static permutation. Every call reshuffles the order seen by all instances,
     * including the shared one.
     */
    private static void shufflePositions()
    {
        int index = 0;
        // The permutation is sized from sentences, so it holds 0..99 for the current 100 entries.
        // Each value is later used as an index into selectedSentences and selectedUser.
        positions = new int[sentences.length];

        for (index = 0; index < sentences.length; index++)
        {
            positions[index] = index;
        }

        Random rnd = new Random();

        // Each step only swaps two slots, so positions stays a permutation of 0..n-1 with no value
        // lost or repeated. Swapping a slot with itself is harmless.
        for (index = 0; index < positions.length; index++)
        {
            int swapIndex = rnd.nextInt(positions.length);

            int temp = positions[index];

            positions[index] = positions[swapIndex];

            positions[swapIndex] = temp;
        }
    }

    private static RandomSentenceGenerator singleton = null;

    /**
     * Static and shared by every instance. Only shufflePositions writes it.
     */
    private static int[] positions;

    /**
     * Row i here goes with fingerprints[i] and userIds[i]. selectSentences reads all three by the
     * same i up to sentences.length, so the other two arrays must be at least as long as this one.
     */
    private static String[] sentences = {
            "nippy usual really bomb the notice",
            "hope knock cut is better than the sugar",
            "direful post can't surprise the positive",
            "nonsensical sensitive can't peck the guest",
            "wobbly shoot really like the dead",
            "it was then the acid hospital met the bland base",
            "thunderous police can't soothe the red",
            "equal break can't watch the effect",
            "the both truth ate the building",
            "starry building snores into the innate status",
            "shiny food shelters into the brawny article",
            "ill lift parks into the gracious necessary",
            "it was then the motionless winter met the passionate smoke",
            "brief tonight hates into the long profession",
            "the colossal editor ate the apple",
            "oddball lay offends into the exotic entry",
            "hope steer can is better than the shelter",
            "it was then the appetizing category met the tired drama",
            "hope afford area is better than the joke",
            "the clueless annual ate the patient",
            "sexual boss can't repair the balance",
            "the alert bat ate the pay",
            "idiotic historian really object the animal",
            "the federal strategy ate the scale",
            "hope prepare noise is better than the cut",
            "demonic value delivers into the necessary mirror",
            "the absorbing newspaper ate the profile",
            "premium middle whips into the lying rule",
            "strong proposal hops into the feminine medicine",
            "spotless wear plants into the constant honey",
            "boorish coast can't sack the review",
            "shy hall really gaze the human",
            "tired agent really possess the whereas",
            "the buoyant stop ate the function",
            "broken extent can't place the sugar",
            "tragic senior can't nod the smile",
            "troubled ratio really spark the female",
            "the elliptical loan ate the body",
            "it was then the likely meal met the gamy emergency",
            "the erratic deposit ate the report",
            "somber confidence shelters into the international devil",
            "capable career can't grin the grocery",
            "slim towel decides into the growling minute",
            "nappy particular produces into the rebel opinion",
            "the cooked lay ate the desire",
            "lopsided math saves into the agile community",
            "the bossy speed ate the concept",
            "hope discover opinion is better than the peace",
            "cowardly department can't rule the source",
            "repulsive medium spells into the fantastic status",
            "tested call really dance the juice",
            "shaggy love permits into the mysterious load",
            "hope inject answer is better than the effect",
            "strict face can't wander the candle",
            "the foreign officer ate the blow",
            "it was then the tepid period met the Spanish grandmother",
            "radiant repair can't divide the kid",
            "hope fit mark is better than the addition",
            "it was then the gripping department met the unwitting rough",
            "momentous specific can't instruct the health",
            "unwelcome base can't invent the drag",
            "new satisfaction disagrees into the didactic pattern",
            "the avaricious drive ate the funny",
            "the aquatic competition ate the touch",
            "it was then the repulsive management met the dense lesson",
            "nifty sleep can't preach the resident",
            "the discreet button ate the mention",
            "the enchanting hit ate the panic",
            "it was then the nice simple met the accomplished contact",
            "hope whine conflict is better than the secret",
            "queasy tension can't possess the mountain",
            "it was then the treasured knowledge met the certain meeting",
            "previous employ really frighten the west",
            "genuine log can't snore the club",
            "hope wrap code is better than the health",
            "bloody preparation really spoil the leadership",
            "complicated smoke grates into the breezy ratio",
            "it was then the possessive pension met the meager seat",
            "highfalutin control really curl the soup",
            "hope suit long is better than the disaster",
            "disgusted system sins into the clear promise",
            "turbulent bar can't tug the brush",
            "unarmed turn films into the wiggly hour",
            "outlying actor can't bang the leg",
            "polite chapter can't ask the pin",
            "hope ban lead is better than the child",
            "silly insect really imagine the concert",
            "fierce blood can't brush the reason",
            "modest rain travels into the canine crew",
            "the flickering map ate the steak",
            "diligent jacket really spell the sun",
            "hope place iron is better than the pass",
            "improbable exit harasss into the obvious tomorrow",
            "violent representative can't race the juice",
            "jumpy story can't imagine the tea",
            "sniveling dealer removes into the hypnotic boyfriend",
            "uncomfortable wealth measures into the outrageous church",
            "aspiring engine posts into the aggressive sort",
            "bountiful stupid can't skip the water",
            "hapless challenge signals into the winding suck"
    };

    /**
     * A row is left out when its value here equals the device fingerprint, ignoring case. Values
     * may repeat, and a match then excludes every row carrying that value.
     */
    private static String[] fingerprints = {
            "00ff19a97ea29668",
            "0366661627772902",
            "036dbe978808cb20",
            "0506afd7c70c9fc4",
            "05df2b57f463c390",
            "0a9013e3c4a89141",
            "0eae8845b4ce4e80",
            "133bb7ecf624dc61",
            "1342c8fe294c787a",
            "17e7dcdea69374b7",
            "1c87a5a5662a5bed",
            "1d2d701e2f4d328e",
            "20ee73c143d1fc36",
            "20f2c050eb9401a2",
            "264f99e2bda40e66",
            "29bdbf1761f5a79b",
            "314019a22a8f21c0",
            "3586792ff286cdec",
            "37b250b25c8abfbc",
            "3d7671d291752157",
            "40a5b2c671490728",
            "47fb66bfb7abdef5",
            "4b3b32e35456cc9d",
            "4ba7f69ca61ce383",
            "5f67d2987d415322",
            "61179111e38bf203",
            "659a0d2c7d5532ff",
            "689433107a35e9b1",
            "6c03605b2c734e0b",
            "6c910f4cedd6dc96",
            "6cb45f1b33741da1",
            "6ebf08cc4a5c9cac",
            "6f932b1108d65a4e",
            "70a16de5b5ba1ae7",
            "79f66f64310c6601",
            "7a7f0cb9b428c3d9",
            "7fca11b509fa521c",
            "834e09ea9e60f6fc",
            "86cea00474d16aeb",
            "86cea00474d16aeb",
            "86dbb60f1202a1b6",
            "8b6dc88cb285ba8e",
            "93f529fc40b74d5e",
            "9454daed332b3f4b",
            "95d06f522b0f8ca4",
            "98529f2841f3c2c5",
            "9b860fb389ad933d",
            "9bc6d1d3711e1a91",
            "9d508e3c6323663f",
            "9e4e7994d4614718",
            "9fb4d313c98aecc",
            "a1498df2b56009ac",
            "a96e9f44c957a6be",
            "a9c2b097281e767a",
            "ae341767f93973a2",
            "af91aff61a6c05c6",
            "b1a742c967a5238c",
            "b35048a379762844",
            "b35c6df03441781b",
            "b54907b4f3a2c59a",
            "b65b3782611d8a35",
            "b76fc0d6fb1570f0",
            "b808201e1df61fcd",
            "bbde978dbd8fd626",
            "bd30e6cde22f6547",
            "be27a675aa4970e7",
            "bf78f236b1e14144",
            "c2a7a312c527199a",
            "c2ea4cc5ba0e5d0a",
            "c32ccc6d56dc527b",
            "c7f42c0aca31b83",
            "c887f20685750bca",
            "ca32747deff9b4df",
            "cc2ae56b2a6e0066",
            "cc94120a694de423",
            "cd66ad4a2486345b",
            "cdba0931e674b41c",
            "ce5aae08b60a5eb6",
            "cf1cd71ee0e9c474",
            "cf1f5fffb8f84eb0",
            "cfd0c1c25387e04c",
            "d3d6ed96a062873e",
            "d3e2d948417be08e",
            "d5a1df1d8bcef629",
            "d82f52fdfa5ef7e9",
            "d868081480ff6d5c",
            "d87bfc78fd683628",
            "dbbf3c29fd275ed9",
            "dbdb81e1a77f5f1e",
            "df704899b83eb49a",
            "df836cfe09e0aff4",
            "e3cd9754fa9ec0d5",
            "ea69f32a04034887",
            "ec0edd2ff025778c",
            "ee4efd1a6e27b93e",
            "f07235056a9ce91b",
            "f35989b92f7d0ab5",
            "f43d83cb294bcc4f",
            "f546519fa2fd50fa",
            "fcac05d5066e5d51"
    };

    /**
     * Read only alongside sentences, by the same row index.
     */
    private static String[] userIds = {
            "ff37494a-978c-4e86-80f8-c8c06dfb",
            "37e78187-c54f-4ea0-b01d-0382ac46",
            "6b3a7c9f-ad64-45a9-a153-a80ae449",
            "881c1c21-470c-497f-a9de-10f7cf9f",
            "3aa52b39-8572-4f72-bd9f-80ebb9cc",
            "f019d025-81ec-4cdb-b358-71dc37a4",
            "d25450e1-8dca-4841-8b5b-1756ba63",
            "1ad9e813-04b7-4d2d-a60b-5a52030e",
            "5d365670-fab1-4feb-a298-3c097b8f",
            "0f06dcbd-ffcd-40a8-a75d-8f9b2a4c",
            "c294079c-cf6e-4ec2-9196-b7a039fd",
            "9ef591d6-6ea5-4974-8078-18499595",
            "e9356f3f-e69d-4968-9b2a-4d2bb335",
            "954fe6cc-4afe-4550-8d06-5b14ca37",
            "42f385b1-a6ac-4e49-9ed7-65ffd533",
            "9348a28e-1c1b-47cd-8c5b-0e69f82d",
            "e4238d70-0445-4adb-9000-49565aae",
            "1b0b41c5-53d6-49f6-9d13-6e85a207",
            "9b299e30-2095-4267-a028-49dc975a",
            "54a6da80-c712-47e6-831a-ca7119dc",
            "03c1884b-b8f3-425c-8d65-947f15f9",
            "6ded680f-51a9-40ce-b9d1-2d7dcb92",
            "6b30996c-8fe6-4854-af5a-cc1d670f",
            "e8d19804-8a90-4ada-84cc-623b9034",
            "d87f97fb-cec1-4e47-ae0a-77572253",
            "6b53f1c4-a31b-4e0b-a8be-43950f89",
            "22c76c2e-b22a-4aa0-805e-38c333d7",
            "64504099-b23c-4cf0-ac5a-825a8e45",
            "4dcc98e3-d81d-4540-af0b-c938a624",
            "e0023f65-635a-4992-96fc-d89560d2",
            "c4a5b94a-baa5-4bc9-afec-5631c80d",
            "e835aa0e-b845-4fc0-9597-2e7743b9",
            "b23cd191-6b8a-46c0-9ef2-f78fe6f9",
            "5992a157-fa95-46b0-adcd-5c2075c3",
            "5cf8a19f-9749-40bb-a08a-fcda590e",
            "1cfa56a3-2b9d-4023-936f-8ac4d31d",
            "1ee04572-9e95-45ac-ba90-946d1ac0",
            "58134c18-a3b9-4d57-b9d2-24080138",
            "236f3284-3a32-48f9-9776-9fba256d",
            "236f3284-3a32-48f9-9776-9fba256d",
            "d6a17e3f-41c6-4b62-91b4-40132e9e",
            "322e2dc8-dba2-445f-a818-71784d43",
            "e3ea2dae-c862-490e-8048-c504f9c9",
            "dc919127-dc6e-4ef4-8b6b-2120a507",
            "3b3d44ed-97e9-4698-8195-6def2de2",
            "a894911c-c352-464d-bfe6-deadc4c2",
            "7d1bf7b6-0d8e-445b-9272-d3e608df",
            "8fa73aec-b27d-4321-b8c6-543abc03",
            "e77fc761-2f28-482d-8fae-44ba7d03",
            "2e3b56b6-ef55-419b-aefc-94cdcc76",
            "7b310034-e7af-42b8-8988-95798ddf",
            "345d0f3f-7bff-4485-a458-3c289346",
            "ada00675-5341-4522-9364-f0a031b3",
            "6653c84f-83b4-4c37-8ebc-b07df3a9",
            "99d8cf23-064f-4e86-8422-31727340",
            "ed81e31b-e71d-4b18-9119-d1cfaa50",
            "32435e0c-2758-4eb3-a808-5661e36b",
            "85d251d6-7234-4f89-9396-863e3d94",
            "c0b46f22-717d-4e76-a852-ac12d23c",
            "9a474d18-5448-443d-b46d-ad1b71b5",
            "8fd715c3-966a-4769-b069-eda496e4",
            "4a381a4d-8862-480f-a488-1045e6b5",
            "3a11cb5d-1493-4428-90ea-92971673",
            "2f73e002-252c-457a-86af-ee6ce90c",
            "240d17b3-6f4e-4653-988d-85e0fc16",
            "928f48cb-1f93-4ce7-9e72-a2906404",
            "75ba9cee-624f-413a-8cbc-ea2fd278",
            "772bb5d8-b630-4191-a35e-291469e8",
            "29ece9e6-2c82-4ebf-b2e5-a8fc15e2",
            "b7f51a61-e9e2-40de-8a7a-d0efd3f0",
            "a329c6a8-334e-44e2-ae0d-428ca2e0",
            "a41ebc8f-3ba3-4b25-94b6-26bdc294",
            "ec00c78d-8221-4fcf-bdfd-1dcfa69d",
            "b54de193-b8ae-42fa-bb71-a3acc1d2",
            "4a383c84-a730-4368-ae6a-33571b96",
            "fd4aff6f-e5a1-41bb-9048-8be5adc1",
            "c0df85db-e369-4071-afdc-4500da4c",
            "669fb5ab-34c0-4a8a-bae7-6dd53d75",
            "d58e169c-943c-42f8-b061-7b882e38",
            "afbae56a-2625-4775-a4da-b38fe69a",
            "723dff1d-cafd-4834-89a9-c38dd7cd",
            "53bc1991-d3be-4e93-b55f-cdf62704",
            "0fc6c2df-8871-4233-8351-e2b8d90c",
            "f4061cdd-6f7f-4936-8b6a-322e2408",
            "84dca655-4695-40e5-b895-7607199a",
            "bdb73af0-3cef-4570-af1e-41286a74",
            "2761355e-e8e7-47a9-a182-f2c0c3b3",
            "21b595a5-6220-4f47-a92d-d74a36c2",
            "b1c2a95f-1698-4828-bcb4-48b0f2a8",
            "6f7e0430-11d8-4132-a03a-6b756138",
            "67d3be46-10bd-4680-a48a-d8b57167",
            "8cba04d3-588f-44c4-b521-e28377fb",
            "7c45a310-eee6-4227-8f33-65d3bd96",
            "fd977bd5-c34d-4bf1-b480-41e00518",
            "8077fdd7-df38-475c-b2b7-98705982",
            "6f11a155-cadd-4785-9125-c7cabec7",
            "ccf4af08-d0ef-40be-86db-fb1fdd1d",
            "23bd814f-9e35-4f00-ac89-b4cf43c8",
            "d6fe2e59-628e-4210-8ece-0f9aae3a",
            "ddb151cb-1419-4e92-b847-c9e441f6"
    };

    /**
     * Kept the same length as selectedUser, entry for entry, because both are filled in the same
     * branch.
     */
    private ArrayList<String> selectedSentences = new ArrayList<>();

    private ArrayList<String> selectedUser = new ArrayList<>();

    /**
     * Lazily created and synchronized, so concurrent first callers get one instance. Each new
     * instance still reshuffles the static permutation.
     */
    public static synchronized RandomSentenceGenerator shared()
    {
        if (singleton == null)
        {
            singleton = new RandomSentenceGenerator();
        }

        return singleton;
    }

    /**
     * The minimum number of entries selectSentences collects. It also equals the length of each
     * data array.
     */
    public static int getSentencesSize()
    {
        return 100;
    }

    /**
     * Public, so any new instance reshuffles positions for every existing instance as well.
     */
    public RandomSentenceGenerator()
    {
        shufflePositions();
    }

    /**
     * Appends to the lists without clearing them, so a second call adds more entries. Callers here
     * only invoke it when the lists are empty.
     */
    public synchronized void selectSentences()
    {
        // Must be non-null, because it is lowercased for every row below.
        String currentFingerprint = valdeLix.getDeviceFingerprint();
        // Repeats whole passes until at least 100 entries exist. If no row is excluded, one pass
        // gives exactly 100. If one row is excluded, the first pass gives 99 and the second brings
        // the total to 198.
        while (selectedSentences.size() < getSentencesSize()) {
            for (int i = 0; i < sentences.length; i++) {
                String fingerprint = fingerprints[i];

                // Rows whose fingerprint matches the device are skipped. Every other row adds its
                // sentence and user id together, keeping the two lists aligned.
                if (!fingerprint.toLowerCase().equals(currentFingerprint.toLowerCase())) {
                    selectedSentences.add(sentences[i]);
                    selectedUser.add(userIds[i]);
                }
            }
        }
    }

    /**
     * Fills the lists on first use, then maps the position `at` through the shuffled permutation.
     * Calling getUserId with the same `at` returns the id from the same row. `at` must not be
     * negative.
     */
    public String getSentence(int at)
    {
        if (selectedSentences.size() == 0) {
            selectSentences();
        }

        // Permutation values are below 100 and the list holds at least 100 entries, so the lookup
        // stays in range. If row 5 was excluded, list index 5 holds row 6 and index 99 holds row 0
        // from the second pass.
        if (at < positions.length) {
            return selectedSentences.get(positions[at]);
        }

        // Any `at` past the end is clamped to the last permuted slot, so large values all return
        // the same entry.
        return selectedSentences.get(positions[positions.length - 1]);
    }

    /**
     * Same lookup as getSentence, but reading the user-id list, so the result pairs with the
     * sentence returned for the same `at`.
     */
    public String getUserId(int at)
    {
        if (selectedSentences.size() == 0) {
            selectSentences();
        }

        if (at < positions.length) {
            return selectedUser.get(positions[at]);
        }

        return selectedUser.get(positions[positions.length - 1]);
    }
}
