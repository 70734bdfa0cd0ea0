/* control tables of the signal processor */
#define NAME_LEN 8
typedef struct
{
	unsigned int uiCtrlSynCode;	/* 同步码 */
	float fGain;	// 增益
	unsigned int uiMode : 3;	/* 模式 */
	unsigned int uiRsv : 29;	/* 0 reserved
	   1 spare */
	/* 以下为
	   pointer and
	   计数 */
	int *pNext;	/* 指针 */
	unsigned short usCount;	// 计数
	short sLevel;
} SYS_CTRL_TAB;

struct DSP_HEAD {
	int iFlag;
};

typedef struct
{
	char cName[NAME_LEN];	/* 名称 */
	short sBeam[2][2];	/* 波束 */
	double dRange;
} DSP_CTRL_TAB;
