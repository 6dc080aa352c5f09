/**
 * Two constant index lists; systemMenuItems skips the value 1.
 */
public interface Tables
{
    public static final int characterTabs[] =
	{
		0, 1, 2, 3, 4
    };
    public static final int systemMenuItems[] =
	{
		0, 2, 3, 4, 5, 6
    };
}
