/* control tables of the signal processor */
typedef struct
{
	unsigned int uiCtrlSynCode;	/* 同步码 */
	float fGain;	// 增益
	unsigned int uiMode : 3;	/* 模式 */
	unsigned int uiRsv : 29;
	/* 以下为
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
	char cName[8];	/* 名称 */
	short sBeam[4];	/* 波束 */
	double dRange;
} DSP_CTRL_TAB;
