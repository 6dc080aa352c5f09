public interface Tables
{
    public static final int ROWS_FIRST[] =
	{
		0, 1, 2, 3, 4
    };
    public static final int ROWS_SECOND[] =
	{
		0, 2, 3, 4, 5, 6
    };
}
