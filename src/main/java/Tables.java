public interface Tables
{
    public static final int rowsFirst[] =
	{
		0, 1, 2, 3, 4
    };
    public static final int rowsSecond[] =
	{
		0, 2, 3, 4, 5, 6
    };
}
