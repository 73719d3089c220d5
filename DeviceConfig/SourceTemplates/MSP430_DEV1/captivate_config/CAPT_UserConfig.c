<CDC_COPYRIGHT>
//CDC Template of the touch configuration source; each <CDC_...> line is replaced when a project is generated.
<CDC_DATE>
#include "CAPT_UserConfig.h"

<CDC_ELEMENT_STRUCTURE>

<CDC_CYCLE_STRUCTURE>

<CDC_SENSOR_STRUCTURE>

<CDC_SENSOR_ARRAY>

tCaptivateApplication g_uiApp =
{
<CDC_CAPTIVATE_SETTINGS>
};
