/**
 * Fixed ring of ten EffectHost slots. createScenes must run first, push overwrites the oldest slot
 * once all are used, and releaseAll releases every filled one.
 */
public final class SceneManager
{
	public static EffectHost[] scenes;
	private static int nextSlot = 0;

	public static void createScenes()
	{
		scenes = new EffectHost[10];
	}

	public static void push(EffectHost scene)
	{
		scenes[nextSlot] = null;
		scenes[nextSlot] = scene;
		nextSlot++;
		if (nextSlot >= 10)
		{
			nextSlot = 0;
		}
	}

	public static void releaseAll()
	{
		for (int i = 0; i < 10; i++)
		{
			if (scenes[i] != null)
			{
				scenes[i].release();
			}
		}
	}
}
