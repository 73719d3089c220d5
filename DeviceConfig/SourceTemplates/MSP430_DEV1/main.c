#include "captivate_config/CAPT_UserConfig.h"

int main(void)
{
    CAPT_appStart();
    while (1)
    {
        CAPT_appHandler();
    }
}
